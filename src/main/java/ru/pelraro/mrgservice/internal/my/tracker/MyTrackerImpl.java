/*
 * Drives the MyTracker SDK for the service. initTracker copies service settings into MyTracker's
 * params and config, registers the attribution callback and starts the SDK: app id, current user,
 * proxy host, debug and location flags. Later calls forward to the static MyTracker API. Purchase
 * autotracking is switched off, so purchases reach MyTracker only through trackPurchaseEvent. Deep
 * links from attribution are buffered, so a listener set later still receives them. Login and
 * registration rely on the custom user id held in MyTracker's params.
 */
package ru.pelraro.mrgservice.internal.my.tracker;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.my.tracker.MyTracker;
import com.my.tracker.MyTrackerAttribution;
import com.my.tracker.MyTrackerConfig;
import com.my.tracker.MyTrackerParams;

import java.util.Map;

import org.json.JSONObject;

import ru.pelraro.mrgservice.AppSettings;
import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMyTracker;
import ru.pelraro.mrgservice.MRGSUsers;
import ru.pelraro.mrgservice.internal.check.IntegrationChecker;
import ru.pelraro.mrgservice.internal.config.ConfigProvider;
import ru.pelraro.mrgservice.internal.config.MRGSConfig;
import ru.pelraro.mrgservice.utils.StringUtils;
import ru.pelraro.mrgservice.utils.ThreadUtils;
import ru.pelraro.mrgservice.utils.optional.Consumer;
import ru.pelraro.mrgservice.utils.optional.Optional;

final class MyTrackerImpl extends MRGSMyTracker {

    private ru.pelraro.mrgservice.MRGSExternalSDKParams.MyTrackerParams sdkParams;

    private MRGSMyTrackerListener listener;

    private boolean initialized = false;

    private boolean launchTracked = false;

    /**
     * Host last passed to MyTracker's setProxyHost; applyProxy compares against it to skip
     * unchanged values.
     */
    private String proxyHost = null;

    private static final String defaultProxyHost = null;

    /**
     * Latest deep link from attribution, kept until a listener is set through
     * setAttributionListener.
     */
    private Optional<String> pendingDeepLink = Optional.empty();

    private Optional<MRGSMyTrackerAttributionListener> attributionListener = Optional.empty();

    /**
     * Checks the three strings in the order skuDetails, purchaseData, signature and logs an error
     * naming only the first empty one. For example, if both skuDetails and signature are empty,
     * only the skuDetails message is logged. Returns true only when all three pass.
     */
    private boolean validatePurchaseData(String skuDetails, String purchaseData, String signature) {
        String message;
        if (StringUtils.isEmpty(skuDetails)) {
            message = "MRGSMyTracker#trackPurchaseEvent error, skuDetails is null or empty";
        } else if (StringUtils.isEmpty(purchaseData)) {
            message = "MRGSMyTracker#trackPurchaseEvent error, purchaseData is null or empty";
        } else if (StringUtils.isEmpty(signature)) {
            message = "MRGSMyTracker#trackPurchaseEvent error, dataSignature is null or empty";
        } else {
            return true;
        }

        MRGSLog.error(message);
        return false;
    }

    /**
     * Определяет хост для прокси MyTracker.
     * Приоритет: config.getMyTrackerProxyHost() > defaultProxyHost
     */
    private String resolveProxyHost(MRGSConfig config) {
        // A host from config takes priority; otherwise the default constant is used, which is
        // null.
        if (config != null && config.hasMyTrackerProxyHost()) {
            MRGSLog.d("MRGSMyTracker use proxy host from config: " + config.getMyTrackerProxyHost());
            return config.getMyTrackerProxyHost();
        }

        MRGSLog.d("MRGSMyTracker use default proxy host: " + defaultProxyHost);
        return defaultProxyHost;
    }

    private final MyTracker.AttributionListener attributionCallback = new MyTracker.AttributionListener() {
        @Override
        public void onReceiveAttribution(MyTrackerAttribution attribution) {
            // The deep link replaces any earlier pending one and stays pending even after being
            // forwarded here, so a listener set later through setAttributionListener still
            // receives it.
            MRGSLog.d("MRGSMyTracker onReceiveAttribution " + attribution.getDeeplink());
            pendingDeepLink = Optional.of(attribution.getDeeplink());

            if (attributionListener.isPresent()) {
                attributionListener.get().onDeepLink(attribution.getDeeplink());
            }
        }
    };

    void initTracker(Context context, ru.pelraro.mrgservice.MRGSExternalSDKParams.MyTrackerParams trackerParams) {
        this.sdkParams = trackerParams;

        IntegrationChecker.getInstance().enableMyTracker();
        if (trackerParams.isForwardMetricsEnabled()) {
            IntegrationChecker.getInstance().enableMyTrackerForwarding();
        }

        // Применяем прокси из конфига (если доступен)
        MRGSConfig config = ConfigProvider.getInstance().getConfig();
        // This call runs before MyTracker.initTracker, as do the debug mode, params and config
        // calls below, so all of them are applied before the SDK is started.
        applyProxy(config);

        MyTracker.setDebugMode(trackerParams.isDebuggable());

        MRGSUsers users = MRGSUsers.getInstance();
        MyTrackerParams params = MyTracker.getTrackerParams();
        Optional<String> userId = users.getCurrentUserIdOptional();

        params.setMrgsAppId(AppSettings.getInstance().getAppId());

        if (userId.isPresent()) {
            MRGSLog.d("MRGSMyTracker.init setMrgsUserId: " + userId.get());
            params.setMrgsUserId(userId.get());

            // The same id also becomes MyTracker's custom user id, but only when
            // customUserIdEnabled is set; login and registration tracking read that custom id.
            if (customUserIdEnabled) {
                MRGSLog.d("MRGSMyTracker.init setCustomUserId: " + userId.get());
                params.setCustomUserId(userId.get());
            }
        }

        MyTrackerConfig myTrackerConfig = MyTracker.getTrackerConfig();
        myTrackerConfig.setDefaultVendorAppPackage();

        myTrackerConfig.setTrackingLocationEnabled(trackerParams.isTrackingLocationEnabled());
        myTrackerConfig.setAutotrackingPurchaseEnabled(false); // we will handle purchases manually

        MyTracker.setAttributionListener(attributionCallback);
        MyTracker.initTracker(trackerParams.getAppId(), (Application) context.getApplicationContext());

        // The flag is set before notifying, so a listener registered later through
        // setMyTrackerListener is told at once.
        initialized = true;
        if (listener != null) {
            listener.onInitComplete(this);
        }

        // The OpenUDID, delivered through a callback, becomes MyTracker's MRGS id. If custom ids
        // are disabled but a custom user id is already in the params, an authorize event is sent.
        MRGSDevice.getInstance().getOpenUDID(new MRGSDevice.CallbackOpenUDID() {
            @Override
            public void result(String udid) {
                MyTrackerParams params = MyTracker.getTrackerParams();
                params.setMrgsId(udid);

                if (!customUserIdEnabled && params.getCustomUserId() != null) {
                    MyTrackerImpl.this.trackAuthorizeUser();
                }
            }
        });
    }

    boolean isEnhancedModeEnabled() {
        // False before initTracker, because sdkParams is still null until then.
        return sdkParams != null && sdkParams.isForwardMetricsEnabled();
    }

    @Override
    public void flush() {
        MRGSLog.function();
        MyTracker.flush();
    }

    @Override
    public void getInstanceId(Context context, Consumer<String> consumer) {
        MRGSLog.function();
        // A null consumer is ignored without logging. Otherwise an InstanceIdFetcher reads the id
        // via runInBackground, and the consumer is called from the InstanceIdDelivery that the
        // fetcher posts.
        if (consumer != null) {
            ThreadUtils.runInBackground(new InstanceIdFetcher(this, context, consumer));
        }
    }

    /**
     * Called from initTracker and again on each config update; the comparison keeps MyTracker from
     * being reconfigured with an equal host.
     */
    void applyProxy(MRGSConfig config) {
        String newProxyHost = resolveProxyHost(config);

        // Скипаем если прокси не изменился
        if ((proxyHost == null && newProxyHost == null) ||
            (proxyHost != null && proxyHost.equalsIgnoreCase(newProxyHost))) {
            MRGSLog.d("MRGSMyTracker skip setting proxy host.");
            return;
        }

        MRGSLog.d("MRGSMyTracker setProxyHost: " + newProxyHost);
        MyTrackerConfig myTrackerConfig = MyTracker.getTrackerConfig();
        proxyHost = newProxyHost;
        myTrackerConfig.setProxyHost(newProxyHost);
    }

    /**
     * Always updates the MRGS user id. With customUserIdEnabled it also sets the custom user id
     * and sends authorizeUser at once.
     */
    void setUserId(String userId) {
        MyTrackerParams params = MyTracker.getTrackerParams();
        MRGSLog.d("MRGSMyTracker setMrgsUserId: " + userId);
        params.setMrgsUserId(userId);

        if (customUserIdEnabled) {
            MRGSLog.d("MRGSMyTracker setCustomUserId: " + userId);
            params.setCustomUserId(userId);
            trackAuthorizeUser();
        }
    }

    void trackAuthorizeUser() {
        // Sends an event named "authorizeUser" with no arguments, then flushes straight away.
        trackEvent("authorizeUser", null);
        MyTracker.flush();
        MRGSLog.d("MRGSMyTracker trackAuthorizeUser was called");
    }

    @Override
    public void setAttributionListener(MRGSMyTrackerAttributionListener listener) {
        MRGSLog.function();
        // A null listener clears the stored one. A non-null listener receives any pending deep
        // link at once, after which the link is dropped, so it is replayed only once.
        attributionListener = Optional.ofNullable(listener);

        if (listener != null && pendingDeepLink.isPresent()) {
            listener.onDeepLink(pendingDeepLink.get());
            pendingDeepLink = Optional.empty();
        }
    }

    @Override
    public void setBufferingPeriod(int period) {
        MRGSLog.function();
        MyTracker.getTrackerConfig().setBufferingPeriod(period);
    }

    @Override
    public void setForcingPeriod(int period) {
        MRGSLog.function();
        MyTracker.getTrackerConfig().setForcingPeriod(period);
    }

    @Override
    public void setLaunchTimeout(int timeout) {
        MRGSLog.function();
        MyTracker.getTrackerConfig().setLaunchTimeout(timeout);
    }

    @Override
    public void setMyTrackerListener(MRGSMyTrackerListener listener) {
        MRGSLog.function();
        this.listener = listener;

        if (initialized && listener != null) {
            listener.onInitComplete(this);
        }
    }

    @Override
    public void trackEvent(String type, Map<String, String> arguments) {
        MRGSLog.function();
        MyTracker.trackEvent(type, arguments);
    }

    @Override
    public void trackLaunchManually(Activity activity) {
        MRGSLog.function();

        // The flag is never reset, so only the first call on this instance reaches MyTracker, and
        // that launch is flushed immediately.
        if (!launchTracked) {
            launchTracked = true;
            MRGSLog.vp("MRGSMyTracker trackLaunchManually");
            MyTracker.trackLaunchManually(activity);
            MyTracker.flush();
        }
    }

    @Override
    public void trackLoginEvent() {
        trackLoginEvent(null);
    }

    @Override
    public void trackLoginEvent(Map<String, String> arguments) {
        MRGSLog.function();
        // Uses the custom user id from MyTracker's params, which initTracker and setUserId fill
        // only when customUserIdEnabled is on. When it is null, nothing is sent and an error is
        // logged.
        String userId = MyTracker.getTrackerParams().getCustomUserId();
        if (userId != null) {
            MyTracker.trackLoginEvent(userId, null, arguments);
            MRGSLog.d("MRGSMyTracker trackLoginEvent called with customUserId: " + userId);
            MyTracker.flush();
            IntegrationChecker.getInstance().markLoginTracked();
        } else {
            MRGSLog.error("MRGSMyTracker trackLoginEvent called but current user is empty");
        }

    }

    @Override
    public void trackPurchaseEvent(String originalJson, String skuDetails, String signature) {
        MRGSLog.function();
        if (!validatePurchaseData(skuDetails, originalJson, signature)) {
            return;
        }

        // MyTracker receives the parsed skuDetails first and the purchase JSON second. Any
        // Throwable, including a JSON parse failure, is logged and the purchase is dropped.
        try {
            MyTracker.trackPurchaseEvent(new JSONObject(skuDetails),
                    new JSONObject(originalJson), signature);
            MRGSLog.d("MRGSMyTracker:trackPurchaseEvent was called");
        } catch (Throwable e) {
            MRGSLog.error("MRGSMyTracker:trackPurchaseEvent Can not parse billing data", e);
        }
    }

    @Override
    public void trackRegistrationEvent() {
        trackRegistrationEvent(null);
    }

    @Override
    public void trackRegistrationEvent(Map<String, String> arguments) {
        MRGSLog.function();
        // Follows the same custom user id rule as trackLoginEvent. Unlike login, nothing is
        // flushed here, and an extra "registerUser" event follows.
        String userId = MyTracker.getTrackerParams().getCustomUserId();
        if (userId != null) {
            MyTracker.trackRegistrationEvent(userId, null, arguments);
            MRGSLog.d("MRGSMyTracker trackRegistrationEvent called with customUserId: " + userId);
            trackEvent("registerUser", null);
            IntegrationChecker.getInstance().markRegistrationTracked();
        } else {
            MRGSLog.error("MRGSMyTracker trackRegistrationEvent but current user is empty");
        }
    }
}
