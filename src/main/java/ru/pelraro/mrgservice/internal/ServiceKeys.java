/*
 * Hands out a key for each name from the "MRGServiceKeys" preferences, and makes a random UUID
 * string the first time a name is asked for. The class lock keeps two threads from creating
 * different keys for the same name.
 */
package ru.pelraro.mrgservice.internal;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import ru.pelraro.mrgservice.MRGService;

/**
 * The keys that encrypt the SDK's own files and preferences. Each is made at random on first use
 * and kept in the app's private preferences, so it holds for this install.
 */
public final class ServiceKeys {
    public static final String KEY = "send_buffer";
    public static final String STORAGE_KEY = "storage";
    public static final String SETTINGS_KEY = "settings";
    public static final String ARCHIVE_KEY = "archive";
    public static final String SECRET_PART = "secret";

    public static synchronized String getKey(String name) {
        SharedPreferences prefs = MRGService.getAppContext().getSharedPreferences("MRGServiceKeys", Context.MODE_PRIVATE);
        String key = prefs.getString(name, null);
        if (key == null) {
            key = UUID.randomUUID().toString();
            // apply writes in the background, but the in-memory preferences already return the new
            // key on the next call.
            prefs.edit().putString(name, key).apply();
        }
        return key;
    }

    /**
     * Returns the same stored key as getKey.
     */
    public static String decode(String name) {
        return getKey(name);
    }
}
