/*
 * Tracker that does nothing except log. Each MRGSMyTracker method records the call through
 * MRGSLog.function and then adds a note that MyTracker wasn't initialized. MyTrackerProxy uses it
 * as its delegate until a MyTrackerImpl is installed, so calls made before then neither fail nor
 * reach MyTracker.
 */
package ru.pelraro.mrgservice.internal.my.tracker;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMyTracker;
import ru.pelraro.mrgservice.utils.optional.Consumer;

final class NoOpMyTracker extends MRGSMyTracker {

    /**
     * Logged through MRGSLog.d rather than as an error.
     */
    private void warnNotInitialized() {
        MRGSLog.d("MyTracker wasn't initialized.");
    }

    @Override
    public void flush() {
        MRGSLog.function();
        warnNotInitialized();
    }

    @Override
    public void getInstanceId(Context context, Consumer<String> consumer) {
        // The consumer is never invoked, so a caller waiting for an instance id gets no answer
        // from this call.
        MRGSLog.function();
        warnNotInitialized();
    }

    @Override
    public void setAttributionListener(MRGSMyTrackerAttributionListener listener) {
        // The listener is not stored, so a listener set here is lost and must be set again once
        // the real tracker is installed.
        MRGSLog.function();
        warnNotInitialized();
    }

    @Override
    public void setBufferingPeriod(int period) {
        MRGSLog.function();
        warnNotInitialized();
    }

    @Override
    public void setForcingPeriod(int period) {
        MRGSLog.function();
        warnNotInitialized();
    }

    @Override
    public void setLaunchTimeout(int timeout) {
        MRGSLog.function();
        warnNotInitialized();
    }

    @Override
    public void setMyTrackerListener(MRGSMyTrackerListener listener) {
        // Likewise, the listener is discarded and never receives onInitComplete from this call.
        MRGSLog.function();
        warnNotInitialized();
    }

    @Override
    public void trackEvent(String type, Map<String, String> arguments) {
        MRGSLog.function();
        warnNotInitialized();
    }

    @Override
    public void trackLaunchManually(Activity activity) {
        MRGSLog.function();
        warnNotInitialized();
    }

    @Override
    public void trackLoginEvent() {
        MRGSLog.function();
        warnNotInitialized();
    }

    @Override
    public void trackLoginEvent(Map<String, String> arguments) {
        MRGSLog.function();
        warnNotInitialized();
    }

    @Override
    public void trackPurchaseEvent(String originalJson, String skuDetails, String signature) {
        MRGSLog.function();
        warnNotInitialized();
    }

    @Override
    public void trackRegistrationEvent() {
        MRGSLog.function();
        warnNotInitialized();
    }

    @Override
    public void trackRegistrationEvent(Map<String, String> arguments) {
        MRGSLog.function();
        warnNotInitialized();
    }
}
