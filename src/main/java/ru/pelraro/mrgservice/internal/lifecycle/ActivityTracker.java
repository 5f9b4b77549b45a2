/*
 * Base for trackers that report activity starts and stops to the one listener given to
 * setListener.
 */
package ru.pelraro.mrgservice.internal.lifecycle;

/**
 * Watches the app's activities and tells its listener of each start and stop.
 */
public abstract class ActivityTracker {
    public abstract void setListener(ActivityListener listener);
}
