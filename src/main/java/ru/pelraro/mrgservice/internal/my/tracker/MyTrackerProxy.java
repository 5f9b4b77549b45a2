/*
 * Public MyTracker entry point that forwards each tracking call to a swappable delegate. The
 * delegate starts as a NoOpMyTracker, so calls made before the tracker module installs a
 * MyTrackerImpl through setDelegate only log; after that the same calls reach MyTracker. The extra
 * methods setUserId, authorizeUser and isTrackingLocationEnabled act only when the delegate is a
 * MyTrackerImpl; otherwise they do nothing or return false. The campaign receiver is reached by
 * class name through ReflectionUtils instead of by import.
 */
package ru.pelraro.mrgservice.internal.my.tracker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

import ru.pelraro.mrgservice.MRGSMyTracker;
import ru.pelraro.mrgservice.internal.ReflectionUtils;
import ru.pelraro.mrgservice.utils.optional.Consumer;

/**
 * Proxy for the MyTracker SDK.
 *
 * This proxy does not import any of the native MyTracker API.
 */
public final class MyTrackerProxy extends MRGSMyTracker {

    /**
     * Replaced by setDelegate; package-private so the tracker module can read and swap it,
     * including from its config listener.
     */
    MRGSMyTracker delegate = new NoOpMyTracker();

    /**
     * @return MyTracker campaign receiver class name.
     */
    public static String getReceiverClassName() {
        return "com.my.tracker.campaign.CampaignReceiver";
    }

    /**
     * Passes the intent to the MyTracker campaign receiver via reflection.
     *
     * @param context Context passed to the receiver.
     * @param intent Intent passed to the receiver.
     */
    public static void dispatchCampaignReceive(Context context, Intent intent) {
        ReflectionUtils.forName(getReceiverClassName())
                .invoke("onReceive", new Class[]{Context.class, Intent.class}, context, intent);
    }

    public boolean isTrackingLocationEnabled() {
        // Returns the delegate's forward-metrics setting, so it is false before a MyTrackerImpl is
        // installed or when forwarding was not enabled.
        return delegate instanceof MyTrackerImpl && ((MyTrackerImpl) delegate).isEnhancedModeEnabled();
    }

    /**
     * Tracks the app launch manually for the given activity.
     *
     * @param activity Activity to track launch manually.
     */
    void trackLaunchInternal(final Activity activity) {
        // Goes through the public trackLaunchManually, so it reaches whichever delegate is
        // current.
        trackLaunchManually(activity);
    }

    void setDelegate(MRGSMyTracker delegate) {
        this.delegate = delegate;
    }

    public void setUserId(String userId) {
        // With the no-op delegate the id is dropped silently, without the warning that the other
        // calls log.
        if (delegate instanceof MyTrackerImpl) {
            ((MyTrackerImpl) delegate).setUserId(userId);
        }
    }

    @Override
    public void flush() {
        delegate.flush();
    }

    public void authorizeUser() {
        // Follows the same no-op-delegate rule as setUserId.
        if (delegate instanceof MyTrackerImpl) {
            ((MyTrackerImpl) delegate).trackAuthorizeUser();
        }
    }

    @Override
    public void getInstanceId(Context context, Consumer<String> consumer) {
        delegate.getInstanceId(context, consumer);
    }

    @Override
    public void setAttributionListener(MRGSMyTrackerAttributionListener listener) {
        delegate.setAttributionListener(listener);
    }

    @Override
    public void setBufferingPeriod(int period) {
        delegate.setBufferingPeriod(period);
    }

    @Override
    public void setForcingPeriod(int period) {
        delegate.setForcingPeriod(period);
    }

    @Override
    public void setLaunchTimeout(int timeout) {
        delegate.setLaunchTimeout(timeout);
    }

    @Override
    public void setMyTrackerListener(MRGSMyTrackerListener listener) {
        delegate.setMyTrackerListener(listener);
    }

    @Override
    public void trackEvent(String type, Map<String, String> arguments) {
        delegate.trackEvent(type, arguments);
    }

    @Override
    public void trackLaunchManually(Activity activity) {
        delegate.trackLaunchManually(activity);
    }

    @Override
    public void trackLoginEvent() {
        delegate.trackLoginEvent();
    }

    @Override
    public void trackLoginEvent(Map<String, String> arguments) {
        delegate.trackLoginEvent(arguments);
    }

    @Override
    public void trackPurchaseEvent(String originalJson, String skuDetails, String signature) {
        delegate.trackPurchaseEvent(originalJson, skuDetails, signature);
    }

    @Override
    public void trackRegistrationEvent() {
        delegate.trackRegistrationEvent();
    }

    @Override
    public void trackRegistrationEvent(Map<String, String> arguments) {
        delegate.trackRegistrationEvent(arguments);
    }
}
