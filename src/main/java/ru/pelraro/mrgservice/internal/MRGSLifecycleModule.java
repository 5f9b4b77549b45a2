/*
 * Supplies empty bodies for the created, started, stopped and destroyed activity callbacks, so a
 * concrete module overrides only the ones it reacts to.
 */
package ru.pelraro.mrgservice.internal;

import android.app.Activity;

public abstract class MRGSLifecycleModule implements ActivityLifecycleListener, ActivityStateListener {

    @Override
    public void onActivityCreated(Activity activity) {
        // do nothing
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // do nothing
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // do nothing
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // do nothing
    }

}
