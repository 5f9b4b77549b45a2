package ru.pelraro.mrgservice.internal.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

/**
 * Forwards activity start and stop events to the listener. A start event that arrives before
 * the listener is set is kept and sent as soon as the listener is set.
 */
public class ActivityEventForwarder extends ActivityTracker {

    private static final String TAG = "b";
    private ActivityListener listener;
    private Activity activity;

    /**
     * Setting the listener replays a start kept while none was set. Passing null makes later
     * starts be kept again.
     */
    @Override
    public void setListener(ActivityListener listener) {
        this.listener = listener;
        sendMissedEvents();
    }

    /**
     * Each call registers another callback, so calling it twice forwards every event twice.
     */
    public void register(Application application) {
        application.registerActivityLifecycleCallbacks(new ActivityLifecycleAdapter() {
            @Override
            public void onActivityStarted(Activity activity) {
                dispatchStarted(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                dispatchStopped(activity);
            }
        });
    }

    private void dispatchStarted(Activity activity) {
        if (listener != null) {
            Log.v(TAG, "onActivityStarted with activity: " + activity);
            listener.onActivityStarted(activity);
        } else {
            /* If the listener was not added yet, keep the link to the activity to send
            event when it will be added. After that reset the link to the activity as it will
            no longer be actual. */
            Log.v(TAG, "onActivityStarted and the listener is null, activity: " + activity);
            // Only the latest start is kept; an earlier kept activity is overwritten.
            this.activity = activity;
        }
    }

    private void dispatchStopped(Activity activity) {
        if (listener != null) {
            Log.v(TAG, "onActivityStopped with activity: " + activity);
            listener.onActivityStopped(activity);
        } else {
            // A stop with no listener is dropped, and a kept start of the same activity with it,
            // so a stopped activity is not replayed as started.
            Log.v(TAG, "onActivityStopped and the listener is null");
            if (this.activity == activity) {
                this.activity = null;
            }
        }
    }

    /**
     * Use this method to inform the listener about currently opened activity. Emit event only if
     * there is an object of the activity.
     */
    private void sendMissedEvents() {
        if (listener != null && activity != null) {
            Log.v(TAG, "sendMissedEvents() with activity: " + activity);
            listener.onActivityStarted(activity);
            // Clear to avoid sending any other events
            activity = null;
        }
    }
}
