/*
 * Writes SDK messages to the Android log under one tag, at the debug, verbose, warning and error
 * levels.
 */
package ru.pelraro.mrgservice;

import android.util.Log;

/**
 * The SDK's log, under the tag "MRGService".
 */
public final class MRGSLog {
    private static final String TAG = "MRGService";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    /** Verbose progress messages. */
    public static void vp(String message) {
        Log.v(TAG, message);
    }

    public static void warning(String message) {
        Log.w(TAG, message);
    }

    /** Logs the name of the method that calls it. */
    public static void function() {
        // Index 0 is this method's own frame, so index 1 is whatever called function().
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        Log.v(TAG, caller.getClassName() + "#" + caller.getMethodName());
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String message, Throwable error) {
        Log.e(TAG, message, error);
    }

    public static void error(Throwable error) {
        // String.valueOf writes a missing message as "null" instead of passing null on.
        Log.e(TAG, String.valueOf(error.getMessage()), error);
    }
}
