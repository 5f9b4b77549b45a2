/*
 * Thin wrapper over android.util.Log, so all SDK logging goes through one class with debug,
 * warning and error levels.
 */
package com.eltenix.core.utils.log;

import android.util.Log;

public final class DevLog {

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void warning(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }
}
