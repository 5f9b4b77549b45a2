/*
 * Opens a named SharedPreferences file, private to the app, through the app context the SDK holds.
 */
package ru.pelraro.mrgservice.utils;

import android.content.Context;
import android.content.SharedPreferences;

import ru.pelraro.mrgservice.MRGService;

public final class PrefsUtils {

    public static SharedPreferences getPreferences(String name) {
        return MRGService.getAppContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
