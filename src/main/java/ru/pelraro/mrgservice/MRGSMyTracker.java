/*
 * Declares the MyTracker operations the SDK offers. getInstance() always returns one
 * MyTrackerProxy, which MRGSUsers casts in order to pass the user id along. Callers can register
 * an init listener and a deep-link attribution listener, set the buffering, forcing and
 * launch-timeout periods, and send launch, login, registration, purchase and custom events.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

import ru.pelraro.mrgservice.internal.my.tracker.MyTrackerProxy;
import ru.pelraro.mrgservice.utils.optional.Consumer;

/**
 * The MyTracker calls of the SDK. getInstance() is one proxy, which hands each call to MyTracker
 * once its module has started, and drops it before.
 */
public abstract class MRGSMyTracker {
    /**
     * Created when the class loads, so getInstance() never returns null.
     */
    private static final MyTrackerProxy INSTANCE = new MyTrackerProxy();

    /**
     * Whether the app's user id is also MyTracker's custom user id, which login and registration
     * events need; off unless the app turns it on before the start.
     */
    public static boolean customUserIdEnabled;

    public interface MRGSMyTrackerListener {
        void onInitComplete(MRGSMyTracker tracker);
    }

    public interface MRGSMyTrackerAttributionListener {
        void onDeepLink(String deepLink);
    }

    public static MRGSMyTracker getInstance() {
        return INSTANCE;
    }

    public abstract void flush();

    /**
     * The id arrives through the consumer rather than as a return value.
     */
    public abstract void getInstanceId(Context context, Consumer<String> consumer);

    public abstract void setAttributionListener(MRGSMyTrackerAttributionListener listener);

    public abstract void setBufferingPeriod(int period);

    public abstract void setForcingPeriod(int period);

    public abstract void setLaunchTimeout(int timeout);

    public abstract void setMyTrackerListener(MRGSMyTrackerListener listener);

    public abstract void trackEvent(String type, Map<String, String> arguments);

    public abstract void trackLaunchManually(Activity activity);

    public abstract void trackLoginEvent();

    public abstract void trackLoginEvent(Map<String, String> arguments);

    /**
     * Takes the store's raw purchase JSON, the SKU details and the signature as strings.
     */
    public abstract void trackPurchaseEvent(String originalJson, String skuDetails, String signature);

    public abstract void trackRegistrationEvent();

    public abstract void trackRegistrationEvent(Map<String, String> arguments);
}
