/*
 * Abstract Firebase event sender, served as a lazily created singleton backed by
 * FirebaseAnalyticsSender. Events can be passed as a Map or as an Android Bundle.
 */
package ru.pelraro.mrgservice.firebase;

import android.os.Bundle;

import java.util.Map;

import ru.pelraro.mrgservice.firebase.internal.FirebaseAnalyticsSender;

public abstract class MRGSFirebaseAnalytics {

    /**
     * Double-checked locking on the volatile field creates a single sender even when threads race
     * on the first call.
     */
    public static MRGSFirebaseAnalytics getInstance() {
        if (instance == null) {
            synchronized (MRGSFirebaseAnalytics.class) {
                if (instance == null) {
                    instance = new FirebaseAnalyticsSender();
                }
            }
        }
        return instance;
    }

    private static volatile MRGSFirebaseAnalytics instance;

    public abstract void sendEvent(String eventName, Map<String, Object> eventParams);

    public abstract void sendEvent(String eventName, Bundle eventParams);
}
