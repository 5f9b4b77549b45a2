/*
 * Gives access to the SDK's AppsFlyer calls. The single MRGSAnalyticsImpl instance is both the
 * analytics object and its AppsFlyer, so getAppsFlyer() returns that same object.
 */
package ru.pelraro.mrgservice.analytics;

import java.util.Map;

import ru.pelraro.mrgservice.analytics.internal.MRGSAnalyticsImpl;

/**
 * The SDK's analytics; getAppsFlyer() is AppsFlyer, started by the analytics module.
 */
public abstract class MRGSAnalytics {

    public interface AppsFlyer {
        String getAppsFlyerId();

        void sendEvent(String eventName, Map<String, Object> values);

        /** An event with one value, under the key "value"; an empty value sends none. */
        void sendEvent(String eventName, String value);
    }

    public static MRGSAnalytics getInstance() {
        return MRGSAnalyticsImpl.INSTANCE;
    }

    public abstract AppsFlyer getAppsFlyer();
}
