/*
 * Copies a push message's title and text onto a notification builder, and sets its small icon from
 * the drawable id that ResourceLookup finds for the message's icon name, using the context held
 * here.
 */
package com.eltenix.push.logic.notification;

import android.app.Notification;
import android.content.Context;

import com.eltenix.push.data.PushMessage;
import com.eltenix.push.logic.PushStorage;

import app.push.support.ResourceLookup;

/**
 * Fills a notification with what a push message shows: its title, its text and its small icon,
 * the drawable the message names or else the app icon.
 */
public class NotificationFiller {
    private final Context context;

    public NotificationFiller(Context context) {
        this.context = context;
    }

    public void fill(Notification.Builder builder, PushMessage message, PushStorage storage) {
        builder.setContentTitle(message.getTitle());
        builder.setContentText(message.getText());
        // The lookup is by the message's "icon" field in the "drawable" resource type, and that
        // field is null when the message names no icon.
        builder.setSmallIcon(ResourceLookup.getResourceId(context, "drawable", message.getIcon()));
    }
}
