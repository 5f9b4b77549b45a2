/*
 * Starts the SDK once and then routes its traffic. start takes its settings from Bundles or from
 * the saved configuration, seeds the app config and id providers, starts the transfer manager and
 * RequestQueue, and asks the server for the config. It then loads the optional modules by
 * reflection and hooks activity starts and stops. Replies from MRGSTransferManager arrive at
 * onLoaded and onError, which hand them to the listeners registered for each action. The listener
 * map is guarded by this object's lock, while the module list is copy-on-write so the lifecycle
 * callbacks iterate it without a lock.
 */
package ru.pelraro.mrgservice.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.pelraro.mrgservice.AppUtils;
import ru.pelraro.mrgservice.MRGSArchive;
import ru.pelraro.mrgservice.MRGSExternalSDKParams;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.MRGServiceParams;
import ru.pelraro.mrgservice.internal.check.IntegrationChecker;
import ru.pelraro.mrgservice.internal.config.ConfigProvider;
import ru.pelraro.mrgservice.internal.config.RemoteConfigProvider;
import ru.pelraro.mrgservice.internal.identity.AdvertisingIdProvider;
import ru.pelraro.mrgservice.internal.identity.OpenUdid;
import ru.pelraro.mrgservice.internal.identity.PlatformIdProvider;
import ru.pelraro.mrgservice.internal.lifecycle.ActivityEventForwarder;
import ru.pelraro.mrgservice.internal.lifecycle.ActivityListener;
import ru.pelraro.mrgservice.internal.settings.BundleParamsMapper;
import ru.pelraro.mrgservice.internal.settings.BundleServiceParamsMapper;
import ru.pelraro.mrgservice.internal.settings.MRGServiceConfig;
import ru.pelraro.mrgservice.internal.support.AppsFlyerUidProvider;
import ru.pelraro.mrgservice.utils.MRGSJson;
import ru.pelraro.mrgservice.utils.StringUtils;

/**
 * The running service: its start, the modules it loaded, and the listeners of the server's
 * replies by action.
 */
public final class MRGServiceImpl extends MRGService implements ServiceImpl, MRGServiceInternal,
        MRGSTransferManager.TransferListener {
    /**
     * Created eagerly; getInstance always returns this one object.
     */
    private static final MRGServiceImpl INSTANCE = new MRGServiceImpl();

    private final UrlProvider urlProvider = new UrlProvider();
    /**
     * Maps an action name to its listeners; every access goes through a synchronized method.
     */
    private final Map<String, List<MRGSTransferManager.TransferListener>> listeners = new HashMap<>();
    /**
     * Copy-on-write, so iteration in the lifecycle callbacks needs no lock and sees a stable
     * snapshot.
     */
    private final List<MRGSLifecycleModule> modules = new CopyOnWriteArrayList<>();
    /**
     * Null until start gets past the settings step; isTestDevice, isCrashReportEnabled and
     * checkIntegration test for that.
     */
    private MRGServiceParams params;
    private MRGSExternalSDKParams externalParams;
    /**
     * Volatile so that isInitialized, which is not synchronized, sees the value written at the end
     * of start.
     */
    private volatile boolean initialized;

    public static MRGServiceImpl getInstance() {
        return INSTANCE;
    }

    public synchronized void start(Context context, String appId, String appSecret, Bundle options, Bundle externalSdkBundles) {
        IntegrationChecker checker = IntegrationChecker.getInstance();
        // A second call only records the repeat; the first call's settings stay in force.
        if (initialized) {
            checker.markInitializationCalledMoreThanOnce();
            return;
        }
        checker.markInitializationStarted();
        // Must come before the steps below, since AppConfigImpl.refresh reads
        // MRGService.getAppContext.
        setAppContext(context.getApplicationContext());

        MRGServiceConfig config = MRGServiceConfig.getInstance();
        try {
            // If either Bundle is given, settings come from the Bundles, and a missing one counts
            // as empty; only when both are null are they loaded from the saved configuration.
            if (options != null || externalSdkBundles != null) {
                config.setServiceParams(BundleServiceParamsMapper.fromBundle(appId, appSecret, options != null ? options : new Bundle()));
                config.setExternalSdkParams(BundleParamsMapper.toSdkParams(externalSdkBundles != null ? externalSdkBundles : new Bundle()));
            } else if (!config.load(context, appId, appSecret, false)) {
                MRGSLog.error("MRGService couldn't start: no settings in MRGService.xml");
                return;
            }
        } catch (RuntimeException e) {
            MRGSLog.error("MRGService couldn't start: " + e.getMessage(), e);
            return;
        }
        params = config.getServiceParams();
        externalParams = config.getExternalSdkParams();
        config.save(context);

        // Each of these reads params, which must be set above.
        AppConfigImpl.INSTANCE.start(params.getAppId(), params.getAppSecret());
        PlatformIdProvider.init(params.getPlatform());
        AdvertisingIdProvider.init(params.getPlatform());
        OpenUdid.getInstance().setPlatform(params.getPlatform());
        recordRegisterTime();

        // The transfer manager gets this object as its listener before the first send, so replies
        // reach onLoaded and onError.
        MRGSTransferManager.initialize(this);
        RequestQueue.start(params.getAppId(), params.getAppSecret(), urlProvider);
        // The config provider is registered before the getConfig request goes out, so the reply
        // already has a listener.
        addListener("getConfig", (RemoteConfigProvider) ConfigProvider.getInstance());
        MRGSTransferManager.send(new MRGSMap("GET", new MRGSMap("action", "getConfig")));
        // Modules load before the activity hooks are registered, so every module is in the list
        // when the first start callback fires.
        loadModules();

        ActivityEventForwarder forwarder = new ActivityEventForwarder();
        forwarder.register((Application) context.getApplicationContext());
        forwarder.setListener(new ActivityListener() {
            @Override
            public void onActivityStarted(Activity activity) {
                // Start order is integration checker, transfer manager, then modules; the stop
                // callback runs the same steps in reverse.
                IntegrationChecker.getInstance().onStart();
                MRGSTransferManager.activate();
                for (MRGSLifecycleModule module : modules) {
                    module.onActivityStarted(activity);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                for (MRGSLifecycleModule module : modules) {
                    module.onActivityStopped(activity);
                }
                MRGSTransferManager.deactivate();
                IntegrationChecker.getInstance().onStop();
            }
        });

        // Set last, so an exception in any step above leaves isInitialized false.
        initialized = true;
        checker.markInitialized();
    }

    /** The first start's time, kept as FirebaseAnalyticsSender reads it. */
    private void recordRegisterTime() {
        // Only when no value is stored yet, so later starts leave the first recorded time in
        // place.
        if (AppUtils.readString("MRGServiceApplication", null) == null) {
            MRGSMap session = new MRGSMap("applicationRegisterTime", AppUtils.getCurrentTime());
            // The archived map is encrypted with the ARCHIVE_KEY key from ServiceKeys, then
            // Base64-encoded so it fits a string preference.
            byte[] encrypted = AppUtils.encrypt(MRGSArchive.archive(session), ServiceKeys.getKey(ServiceKeys.ARCHIVE_KEY).getBytes());
            AppUtils.writeString("MRGServiceApplication", Base64.encodeToString(encrypted, Base64.DEFAULT));
        }
    }

    /** Each module named in MRGSModules whose class is present; those whose init fails are dropped. */
    private void loadModules() {
        for (MRGSModules name : MRGSModules.values()) {
            // Absent classes are skipped with no failure recorded; only a present class that fails
            // counts as a failed start.
            if (!ReflectionUtils.isClassAvailable(name.getModuleClassName())) {
                continue;
            }
            try {
                Constructor<?> constructor = Class.forName(name.getModuleClassName()).getDeclaredConstructor();
                // setAccessible lets a module keep a non-public no-argument constructor.
                constructor.setAccessible(true);
                MRGSLifecycleModule module = (MRGSLifecycleModule) constructor.newInstance();
                // init receives this service and both settings objects, which start has set by
                // this point.
                if (module.init(this, params, externalParams)) {
                    modules.add(module);
                    MRGSLog.d("MRGService module " + module.getName() + " " + module.getVersionTag() + " started");
                } else {
                    IntegrationChecker.getInstance().markSdkStartFailed();
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                // Reflection errors and runtime exceptions from the constructor or from init are
                // logged and counted as a failed start, and the loop moves on to the next module.
                MRGSLog.error("MRGService module " + name.moduleName + " failed", e);
                IntegrationChecker.getInstance().markSdkStartFailed();
            }
        }
    }

    public List<MRGSLifecycleModule> getModules() {
        return modules;
    }

    public UrlProvider getUrlProvider() {
        return urlProvider;
    }

    /**
     * Keeps the install's UTM source, which every request then carries; true once done.
     */
    public boolean checkReferrer() {
        // With no params, or an empty UTM source, nothing is written, but the checked flag is
        // still set and the method still returns true.
        if (params != null && StringUtils.isNotEmpty(params.getUtmSource())) {
            AppUtils.writeString("MRGSUtmSource", params.getUtmSource());
        }
        MRGService.getAppContext().getSharedPreferences("MRGService", Context.MODE_PRIVATE).edit()
                .putBoolean("MRGSIsRefferChecked", true).apply();
        return true;
    }

    @Override
    public String getAppsFlyerId() {
        return AppsFlyerUidProvider.getAppsFlyerUid(MRGService.getAppContext());
    }

    @Override
    public synchronized void addListener(String action, MRGSTransferManager.TransferListener listener) {
        // Lists are created on demand; a listener added twice is called twice.
        List<MRGSTransferManager.TransferListener> forAction = listeners.get(action);
        if (forAction == null) {
            forAction = new ArrayList<>();
            listeners.put(action, forAction);
        }
        forAction.add(listener);
    }

    @Override
    public synchronized void removeListener(String action, MRGSTransferManager.TransferListener listener) {
        List<MRGSTransferManager.TransferListener> forAction = listeners.get(action);
        if (forAction != null) {
            // Removes one occurrence; an unknown action or listener is ignored.
            forAction.remove(listener);
        }
    }

    private synchronized List<MRGSTransferManager.TransferListener> listenersOf(String action) {
        List<MRGSTransferManager.TransferListener> forAction = listeners.get(action);
        // A copy is returned so callers run listeners outside the lock, and a listener may add or
        // remove listeners while it is being called.
        return forAction == null ? new ArrayList<>() : new ArrayList<>(forAction);
    }

    private static String requestAction(MRGSMap params) {
        // The action sits under GET, the layout ServerRequest.build produces; null params or a
        // missing action give null.
        Object action = params == null ? null : params.getFromPath("GET", "action");
        return action == null ? null : action.toString();
    }

    /** A reply goes to the listeners of the action it names, else of its request's action. */
    @Override
    public void onLoaded(String response, MRGSMap params) {
        IntegrationChecker.getInstance().markResponseBasedRequest();
        // The reply's own action wins: for example, a reply naming "getConfig" reaches the config
        // provider whatever the request named. A reply that does not parse falls back to the
        // request's action, and a null action finds no listeners.
        MRGSMap reply = MRGSJson.mapWithString(response);
        Object action = reply == null ? null : reply.get("action");
        for (MRGSTransferManager.TransferListener listener : listenersOf(action != null ? action.toString() : requestAction(params))) {
            listener.onLoaded(response, params);
        }
    }

    @Override
    public void onError(MRGSMap send, String message, MRGSMap params) {
        // An error has no reply to read, so only the request's action chooses the listeners.
        for (MRGSTransferManager.TransferListener listener : listenersOf(requestAction(params))) {
            listener.onError(send, message, params);
        }
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public boolean isTestDevice() {
        return params != null && params.isTestDevice();
    }

    @Override
    public boolean isCrashReportEnabled() {
        return params != null && params.isCrashReportEnabled();
    }

    @Override
    public void checkIntegration() {
        // Before a successful start there is nothing to check, so only an error is logged.
        if (params == null) {
            MRGSLog.error("MRGService checkIntegration: the SDK is not started");
            return;
        }
        IntegrationChecker.getInstance().checkIntegration(params, externalParams,
                result -> MRGSLog.d("MRGService checkIntegration: " + result.getStatus()));
    }
}
