/*
 * Declares the pair of calls a module receives as an activity starts and later stops.
 */
package ru.pelraro.mrgservice.internal;

import android.app.Activity;

/**
 * A module's part in the app going to the foreground and back.
 */
public interface ActivityStateListener {
    void onActivityStarted(Activity activity);

    void onActivityStopped(Activity activity);
}
