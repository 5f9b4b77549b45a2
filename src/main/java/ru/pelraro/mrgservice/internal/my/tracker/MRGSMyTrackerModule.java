/*
 * Connects MyTracker to the service lifecycle. When MyTracker parameters are supplied, init builds
 * and starts a MyTrackerImpl, makes it the delegate of the shared MyTrackerProxy and subscribes to
 * remote config updates. After that, each activity stop asks the proxy to track a launch, and each
 * config update re-applies the proxy host on the implementation. Without parameters nothing is
 * installed, init returns false and the proxy keeps its no-op delegate.
 */
package ru.pelraro.mrgservice.internal.my.tracker;

import android.app.Activity;

import ru.pelraro.mrgservice.MRGSExternalSDKParams;
import ru.pelraro.mrgservice.MRGSMyTracker;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.MRGServiceParams;
import ru.pelraro.mrgservice.internal.MRGSLifecycleModule;
import ru.pelraro.mrgservice.internal.MRGSModules;
import ru.pelraro.mrgservice.internal.config.ConfigProvider;
import ru.pelraro.mrgservice.internal.config.MRGSConfig;
import ru.pelraro.mrgservice.internal.config.RemoteConfigProvider;

final class MRGSMyTrackerModule extends MRGSLifecycleModule implements ConfigProvider.Listener {
    public String getSdkVersion() {
        return "5.3.3";
    }

    public String getBuildNumber() {
        return "11358";
    }

    @Override
    public String getName() {
        return MRGSModules.MY_TRACKER.moduleName;
    }

    @Override
    public String getVersionTag() {
        // Joins the two values with a colon, giving "5.3.3:11358".
        return getSdkVersion() + ":" + getBuildNumber();
    }

    @Override
    public boolean init(MRGService service, MRGServiceParams serviceParams, MRGSExternalSDKParams externalParams) {
        if (externalParams.myTrackerParams != null) {
            MyTrackerImpl myTracker = new MyTrackerImpl();
            // The tracker is fully initialized before it becomes the delegate, so calls routed
            // through the proxy reach it only after initTracker returns.
            myTracker.initTracker(MRGService.getAppContext(), externalParams.myTrackerParams);
            ((MyTrackerProxy) MRGSMyTracker.getInstance()).setDelegate(myTracker);
            ((RemoteConfigProvider) ConfigProvider.getInstance()).addListener(this);
            return true;
        }
        return false;
    }

    /**
     * MyTrackerImpl tracks a manual launch only on its first call, so later activity stops only
     * log.
     */
    @Override
    public void onActivityStopped(final Activity activity) {
        ((MyTrackerProxy) MRGSMyTracker.getInstance()).trackLaunchInternal(activity);
    }

    @Override
    public void onConfigUpdated(MRGSConfig config) {
        MRGSMyTracker tracker = ((MyTrackerProxy) MRGSMyTracker.getInstance()).delegate;
        if (tracker instanceof MyTrackerImpl) {
            MyTrackerImpl myTracker = (MyTrackerImpl) tracker;
            // MyTrackerImpl.applyProxy скипнет, если прокси не изменился
            myTracker.applyProxy(config);
        }
    }
}
