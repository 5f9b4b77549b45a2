/*
 * Wraps the string fields of one push message and reads each one by a fixed key. The map is kept
 * as given, not copied, so later changes the caller makes to it show in the getters. A missing key
 * gives null from the text getters, false from isSilent and 0 from getId.
 */
package com.eltenix.push.data;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A push message built from its data fields: "id" (the notification id), "title", "text",
 * "channel" (a notification channel id), "icon" (a drawable name) and "silent" ("true" for a
 * message handed to the app without a notification).
 */
public class PushMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private final HashMap<String, String> fields;

    /**
     * The map must not be null, because every getter reads from it.
     */
    public PushMessage(HashMap<String, String> fields) {
        this.fields = fields;
    }

    /** The notification id; 0 when the message has none or it is not a number. */
    public int getId() {
        try {
            // A missing id reaches parseInt as null, which also throws NumberFormatException, so
            // it takes the same path to 0 as a value like "abc".
            return Integer.parseInt(fields.get("id"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Whether the message is handled without a notification. */
    public boolean isSilent() {
        // parseBoolean ignores case, so "TRUE" counts as silent, while "yes" or "1" does not.
        return Boolean.parseBoolean(fields.get("silent"));
    }

    /** The notification channel the message names, or null. */
    public String getChannel() {
        return fields.get("channel");
    }

    public String getTitle() {
        return fields.get("title");
    }

    public String getText() {
        return fields.get("text");
    }

    public String getIcon() {
        return fields.get("icon");
    }

    @Override
    public String toString() {
        return "PushMessage" + fields;
    }
}
