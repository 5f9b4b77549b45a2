/*
 * Tracks whether any of the app's activities is visible and switches the SdkCore session to match.
 * Starting an activity after the app went to background restarts the session, and stopping the
 * last started activity stops tracking. The lifecycle callbacks keep a per-activity started flag
 * in a map, and inBackground stops the foreground call from repeating while the user moves between
 * activities.
 */
package com.eltenix.core.logic.setup;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.eltenix.core.logic.SdkCore;

import java.util.HashMap;

public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Keyed by activity hash code: true while the activity is created or started, false once it
     * stops, and the entry is removed on destroy.
     */
    private HashMap<Integer, Boolean> activityStates = new HashMap<>();
    private boolean inBackground = true;

    /**
     * Constructing the tracker already counts as entering the foreground, so SdkCore restarts its
     * session once at registration.
     */
    public ActivityTracker() {
        onAppForeground();
    }

    private void onEnterBackground() {
        SdkCore.getInstance().stopTracking();
        inBackground = true;
    }

    private boolean allActivitiesStopped() {
        for (boolean state : activityStates.values()) {
            if (state) {
                return false;
            }
        }
        return true;
    }

    private void onAppForeground() {
        SdkCore.getInstance().onSessionRestart();
        inBackground = false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        activityStates.put(activity.hashCode(), true);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activityStates.remove(activity.hashCode());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        inBackground = false;
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        activityStates.put(activity.hashCode(), true);

        if (inBackground) onAppForeground();

        activityStates.put(activity.hashCode(), true);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        activityStates.put(activity.hashCode(), false);
        if (allActivitiesStopped()) onEnterBackground();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }
}
