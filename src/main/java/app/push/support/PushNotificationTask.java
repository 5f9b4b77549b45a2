/*
 * Turns an incoming push payload into a shown notification on a background thread. doInBackground
 * expects a Context as its first argument and a Bundle or Map as its second. The payload is
 * flattened to string pairs, wrapped in a PushMessage and passed to the push manager first.
 * Messages that are not silent get a notification on a chosen channel, filled in by
 * NotificationFiller. Tapping it sends a broadcast within the app's own package that carries the
 * message. The task returns null on every path, so any result handling receives nothing.
 */
package app.push.support;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.eltenix.core.utils.StorageUtils;
import com.eltenix.core.utils.log.DevLog;
import com.eltenix.push.data.PushMessage;
import com.eltenix.push.logic.PushStorage;
import com.eltenix.push.logic.notification.NotificationFiller;

import app.R;
import app.push.PushManager;

import java.util.HashMap;
import java.util.Map;

public class PushNotificationTask extends AsyncTask<Object, Void, Notification> {

    /**
     * Each Bundle value goes through String.valueOf, so a null value becomes the string "null".
     * Any argument that is not a Bundle is cast to Map and copied as it is.
     */
    private HashMap<String, String> extractMessageData(Object bundleOrMap) {
        HashMap<String, String> messageData = new HashMap<>();
        if (bundleOrMap instanceof Bundle) {
            Bundle bundle = (Bundle) bundleOrMap;
            for (String key : bundle.keySet()) {
                messageData.put(key, String.valueOf(bundle.get(key)));
            }
        } else {
            messageData = new HashMap<>((Map) bundleOrMap);
        }
        return messageData;
    }

    @Override
    protected Notification doInBackground(Object... args) {
        Context context = (Context) args[0];
        PushMessage message = new PushMessage(extractMessageData(args[1]));

        // The message id is both the notification id and the PendingIntent request code. A later
        // message with the same id therefore replaces the earlier notification.
        int notificationId = message.getId();

        DevLog.debug("DTDPushMessages", "Message: " + message);

        // The manager hears about every message before the silent check, so both silent and shown
        // messages reach it.
        PushManager.getInstance().onMessageReceived(message);

        // When message.isSilent() is true, the message goes to processMessage and no notification is
        // posted here.
        if (message.isSilent()) {
            PushManager.getInstance().processMessage(context, message, null);
        } else {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            PushStorage pushStorage = StorageUtils.loadObject(context, PushStorage.class, "PS", false);
            if (notificationManager == null) {
                Log.e("ElteNix", "notificationManager is null");
                return null;
            }
            Intent clickIntent = buildClickIntent(context);
            if (clickIntent != null) {

                // The whole message goes in as an extra, so whatever receives the click can read
                // it back under this key.
                clickIntent.putExtra("com.eltenix.android.MESSAGE_BUNDLE", message);

                String channelId = message.getChannel();
                Notification.Builder builder;
                // From Android O a builder needs a channel. "_eltenix" is created once and is
                // used when the message names no channel or one that is not registered.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (notificationManager.getNotificationChannel("_eltenix") == null) {
                        NotificationChannel channel = new NotificationChannel("_eltenix",
                                context.getString(R.string.default_channel), NotificationManager.IMPORTANCE_DEFAULT);
                        notificationManager.createNotificationChannel(channel);
                    }
                    if (channelId == null || notificationManager.getNotificationChannel(channelId) == null) {
                        builder = new Notification.Builder(context, "_eltenix");
                    } else {
                        builder = new Notification.Builder(context, channelId);
                    }
                } else {
                    builder = new Notification.Builder(context);
                }

                new NotificationFiller(context).fill(builder, message, pushStorage);

                builder.setContentIntent(buildClickPendingIntent(context, clickIntent, notificationId));

                Notification notification;
                // Before Jelly Bean, build() is not available, so getNotification() is used there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    notification = builder.build();
                } else {
                    notification = builder.getNotification();
                }


                // Auto cancel removes the notification from the tray once the user taps it.
                notification.flags |= Notification.FLAG_AUTO_CANCEL;

                notificationManager.notify(notificationId, notification);
            }
        }
        return null;
    }

    /**
     * The request code is the notification id, so each notification keeps its own PendingIntent,
     * and FLAG_UPDATE_CURRENT gives a replaced one the newest message extras. From Android 12 a
     * PendingIntent must say whether it is mutable; nothing fills this one in later, so it is
     * immutable.
     */
    private PendingIntent buildClickPendingIntent(Context context, Intent clickIntent, int uniqueId) {
        return PendingIntent.getBroadcast(context, uniqueId, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The intent is limited to the app's own package, so only that package's receivers for this
     * action get the click broadcast.
     */
    private Intent buildClickIntent(Context context) {
        Intent intent = new Intent();
        intent.setPackage(context.getPackageName());
        intent.setAction("com.eltenix.android.push.CLICKED");
        return intent;
    }
}
