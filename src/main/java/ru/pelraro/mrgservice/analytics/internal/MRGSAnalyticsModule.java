/*
 * Starts AppsFlyer as one SDK module when its settings are present. init reports each step to
 * IntegrationChecker in order and then opens MRGSAnalyticsImpl for events. When payment forwarding
 * is on, it also listens for "BankCheckReceipt" replies, the action that MRGSMetrics.addPurchase
 * sends.
 */
package ru.pelraro.mrgservice.analytics.internal;

import com.appsflyer.AppsFlyerLib;

import ru.pelraro.mrgservice.MRGSExternalSDKParams;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.MRGServiceParams;
import ru.pelraro.mrgservice.internal.MRGSLifecycleModule;
import ru.pelraro.mrgservice.internal.MRGSModules;
import ru.pelraro.mrgservice.internal.MRGServiceImpl;
import ru.pelraro.mrgservice.internal.check.IntegrationChecker;

/**
 * Starts AppsFlyer with its settings; validated purchases reach it when payments are forwarded.
 */
final class MRGSAnalyticsModule extends MRGSLifecycleModule {

    @Override
    public String getName() {
        return MRGSModules.ANALYTICS.moduleName;
    }

    @Override
    public String getVersionTag() {
        return "5.3.3:11358";
    }

    @Override
    public boolean init(MRGService service, MRGServiceParams params, MRGSExternalSDKParams externalParams) {
        MRGSExternalSDKParams.AppsFlyerParams appsFlyer = externalParams.appsFlyerParams;
        if (appsFlyer == null) {
            // Without AppsFlyer settings the module returns false and markStarted() is never
            // called, so analytics events keep being dropped.
            return false;
        }
        IntegrationChecker checker = IntegrationChecker.getInstance();
        checker.enableAnalytics();
        AppsFlyerLib lib = AppsFlyerLib.getInstance();
        lib.setDebugLog(appsFlyer.isDebuggable());
        lib.init(appsFlyer.getDevKey(), null, MRGService.getAppContext());
        checker.markAnalyticsInitialized();
        // init runs before start, and markStarted() runs only after start, so no event is sent
        // before AppsFlyer has started.
        lib.start(MRGService.getAppContext());
        checker.markAnalyticsStartCalled();
        MRGSAnalyticsImpl.INSTANCE.markStarted();
        // Both forwarding flags are reported to the checker. Only payment forwarding also adds a
        // listener, a PurchaseAnalyticsHandler for "BankCheckReceipt" replies.
        if (appsFlyer.isForwardMetricsEnabled()) {
            checker.markAnalyticsForwardMetrics();
        }
        if (appsFlyer.isForwardPaymentsEnabled()) {
            checker.markAnalyticsForwardPayments();
            ((MRGServiceImpl) service).addListener("BankCheckReceipt", new PurchaseAnalyticsHandler());
        }
        return true;
    }
}
