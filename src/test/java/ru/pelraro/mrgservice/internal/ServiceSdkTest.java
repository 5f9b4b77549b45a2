/*
 * Tests the SDK end to end in a Robolectric process. Every test calls start(), which brings the
 * SDK up once against a ServiceServerStandIn whose URL goes into the mrgs.server.url property, and
 * which later rebinds the SDK to the current Application. Tests act through the public API, then
 * use waitFor to wait for the server object, the analytics libraries' recorded events, or private
 * SDK fields read by reflection. State left by one test, such as the "user-1" id set in t01 or the
 * purchase sent in t05, is relied on by later tests. Tests that change shared flags restore them
 * in finally blocks.
 */
package ru.pelraro.mrgservice.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.my.tracker.MyTracker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import flutter.mrgs.MrgsPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import ru.pelraro.mrgservice.AppUtils;
import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSExternalSDKParams;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSMetrics;
import ru.pelraro.mrgservice.MRGSMyTracker;
import ru.pelraro.mrgservice.MRGSPurchaseEvent;
import ru.pelraro.mrgservice.MRGSUsers;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.MRGServiceParams;
import ru.pelraro.mrgservice.analytics.MRGSAnalytics;
import ru.pelraro.mrgservice.firebase.MRGSFirebaseAnalytics;
import ru.pelraro.mrgservice.internal.api.MediaType;
import ru.pelraro.mrgservice.internal.api.Request;
import ru.pelraro.mrgservice.internal.api.RequestCache;
import ru.pelraro.mrgservice.internal.advertisingid.GoogleAdvertisingIdProvider;
import ru.pelraro.mrgservice.internal.check.IntegrationChecker;
import ru.pelraro.mrgservice.internal.config.ConfigProvider;
import ru.pelraro.mrgservice.internal.identity.IdProvider;
import ru.pelraro.mrgservice.internal.lifecycle.ActivityEventForwarder;
import ru.pelraro.mrgservice.internal.lifecycle.ActivityListener;
import ru.pelraro.mrgservice.metrics.MetricEvent;
import ru.pelraro.mrgservice.tracker.MRGSTracker;
import ru.pelraro.mrgservice.tracker.MRGSTrackerImpl;
import ru.pelraro.mrgservice.tracker.MRGSTrackerUserProfile;
import ru.pelraro.mrgservice.utils.MRGSJson;
import server.standin.ServiceServerStandIn;

/**
 * The service SDK as the Flutter plugin starts it, against the server stand-in. The SDK is a
 * process-wide singleton, so the start is the first test and the others run after it, in name
 * order.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServiceSdkTest {

    /**
     * Created by the first start() and shared by all tests. It records every request, so later
     * tests can find what earlier ones sent.
     */
    static ServiceServerStandIn server;

    /**
     * Product details for t05. price_amount_micros 4990000 divided by 1,000,000 gives the 4.99
     * that the paid check and the forwarded events must report.
     */
    static final String SKU = "{\"productId\":\"gems_100\",\"type\":\"inapp\",\"price_amount_micros\":4990000,\"price_currency_code\":\"EUR\"}";

    /** The plugin's Bundles (MrgsPlugin.initialize). */
    static void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The server and the URL property are set up only on the first call, before the SDK
        // starts, so the SDK reads this URL. The mytrackerProxyHost config entry is the value t07
        // waits for.
        if (server == null) {
            server = new ServiceServerStandIn("4521", "app-secret");
            server.myTrackerAppIds.add("tracker-1");
            server.config.put("mytrackerProxyHost", "proxy.tracker.test");
            System.setProperty("mrgs.server.url", server.getUrl());
        }
        // Once the SDK is up, it is not started again. Instead its static appContext is pointed at
        // this test's Application, since Robolectric gives each test its own Application.
        if (MRGService.getInstance().isInitialized()) {
            Field context = MRGService.class.getDeclaredField("appContext");
            context.setAccessible(true);
            context.set(null, app);
            return;
        }
        // One Bundle per external SDK, keyed "MyTracker" and "AppsFlyer", with string flags rather
        // than booleans. t10 checks that app_key arrives as AppsFlyer's dev key.
        Bundle options = new Bundle();
        options.putBoolean("debug", true);
        Bundle myTracker = new Bundle();
        myTracker.putString("appId", "tracker-1");
        myTracker.putString("enable", "true");
        myTracker.putString("debug", "true");
        Bundle appsFlyer = new Bundle();
        appsFlyer.putString("app_key", "af-dev-key");
        appsFlyer.putString("debug", "true");
        appsFlyer.putString("enable", "true");
        Bundle sdk = new Bundle();
        sdk.putBundle("MyTracker", myTracker);
        sdk.putBundle("AppsFlyer", appsFlyer);
        MRGService.service(app, null, "4521", "app-secret", options, sdk);
    }

    /**
     * Polls up to 600 times; each round runs pending main-looper tasks and then sleeps 50 ms, so a
     * condition gets about 30 seconds. The final assert checks once more and throws an
     * AssertionError with "condition not reached" if the condition still fails. Idling the looper
     * lets work posted to the main thread run while the test waits.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /**
     * Reads a declared field by reflection, even a private one; pass null as owner for a static
     * field. getDeclaredField finds only fields declared on type itself, not inherited ones.
     */
    static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Collects the replies to one action. */
    static final class Replies implements MRGSTransferManager.TransferListener {
        /**
         * onLoaded and count synchronize on the same object, so a reply added by the delivering
         * thread is visible to the polling test thread. Once count() has reached n, the test may
         * read loaded directly.
         */
        final List<String> loaded = new ArrayList<>();

        @Override
        public synchronized void onLoaded(String response, MRGSMap params) {
            loaded.add(response);
        }

        /**
         * Errors are dropped, so a failed action shows only as a count that never rises, ending in
         * a waitFor timeout.
         */
        @Override
        public void onError(MRGSMap send, String message, MRGSMap params) {
        }

        synchronized int count() {
            return loaded.size();
        }
    }

    @Test
    public void t01_startLoadsModulesResolvesIdsAndForwardsActivities() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A call with an empty app id must leave the SDK uninitialized, so the start() below is
        // still the first real start.
        MRGService.service(app, null, "", "app-secret", new Bundle(), new Bundle());
        assertFalse(MRGService.getInstance().isInitialized());

        start();
        assertTrue(MRGService.getInstance().isInitialized());
        List<String> modules = new ArrayList<>();
        for (MRGSLifecycleModule module : MRGServiceImpl.getInstance().getModules()) {
            modules.add(module.getName());
        }
        // This assertion fixes the module order; t11 relies on index 2 being the Firebase module.
        assertEquals(List.of("MRGSMyTrackerModule", "MRGSAnalyticsModule", "MRGSFirebaseModule"), modules);

        // A one-element holder lets the lambda pass the asynchronous result back, and waitFor
        // blocks until the callback has run.
        String[] openUdid = new String[1];
        MRGSDevice.getInstance().getOpenUDID(id -> openUdid[0] = id);
        waitFor(() -> openUdid[0] != null);

        // Set here and kept for the whole class: t02 and t08 expect "user-1" in what the server
        // receives, and t15 restores it.
        MRGSUsers.getInstance().setUserId("user-1");
        assertEquals("user-1", MRGSUsers.getInstance().getCurrentUserId());
        assertEquals("user-1", MyTracker.getTrackerParams().mrgsUserId);

        // 31 * 60 = 1860 seconds is just past 30 minutes (1800). So the first update that adds
        // time should log mrgs_cumulative_session_time_30min, and the count asserted below must
        // stay at one.
        AppUtils.putIntValue("allSessionKey", 31 * 60);
        // setup() takes the activity through create, start and resume, so session time starts
        // counting.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // The session clock is MRGSTransferManager's static sessionHelper, read by reflection so
        // the test can update it when it chooses.
        SessionHelper clock = (SessionHelper) field(MRGSTransferManager.class, null, "sessionHelper");
        // Sleeping 1100 ms makes more than a second pass, so update(false) must push the stored
        // total above 1860.
        Thread.sleep(1100);
        clock.update(false);
        assertTrue(AppUtils.getIntValue("allSessionKey", 0) > 31 * 60);
        // After stop, another second passes and update must add nothing, because time counts only
        // while an activity is started.
        activity.stop();
        int stopped = AppUtils.getIntValue("allSessionKey", 0);
        Thread.sleep(1100);
        clock.update(false);
        assertEquals("no session time after the activity stops", stopped, AppUtils.getIntValue("allSessionKey", 0));
        // Two updates ran past the 30-minute mark, yet exactly one such event is expected.
        assertEquals(1, FirebaseAnalytics.logged.stream().filter(e -> e.name.equals("mrgs_cumulative_session_time_30min")).count());
        assertTrue(MyTracker.sent.stream().anyMatch(event -> "launch".equals(event.get("event"))));
        // After the stop, the manager's private state must show it inactive, with activeStartTime
        // back at 0.
        assertFalse((Boolean) field(MRGSTransferManager.class, null, "active"));
        assertTrue((Long) field(MRGSTransferManager.class, null, "activeStartTime") == 0);

        // A second valid service call after start must set IntegrationChecker's
        // initializationCalledMoreThanOnce flag.
        MRGService.service(app, null, "4521", "app-secret", new Bundle(), new Bundle());
        assertTrue((Boolean) field(IntegrationChecker.class, IntegrationChecker.getInstance(), "initializationCalledMoreThanOnce"));
    }

    @Test
    public void t02_requestIsSentSignedAndItsReplyReachesTheListenerOfItsAction() throws Exception {
        start();
        Replies replies = new Replies();
        // Replies are routed by action name, so this listener sees only LogToServer replies.
        MRGServiceImpl.getInstance().addListener("LogToServer", replies);
        // The request shape for MRGSTransferManager.send: "GET" holds the action and "POST" holds
        // the body fields.
        MRGSMap params = new MRGSMap("GET", new MRGSMap("action", "LogToServer"));
        params.put("POST", new MRGSMap("message", "hello"));
        MRGSTransferManager.send(params);
        waitFor(() -> replies.count() == 1);

        assertTrue(replies.loaded.get(0).contains("\"action\":\"LogToServer\""));
        ServiceServerStandIn.Received received = server.received("LogToServer").get(0);
        assertEquals("hello", received.post.get("message"));
        // Neither userId nor openUDID was put in params, so the SDK must add them to the POST
        // itself; userId is the one set in t01.
        assertEquals("user-1", received.post.get("userId"));
        assertNotNull(received.post.get("openUDID"));
    }

    @Test
    public void t03_failedRequestIsRequeuedWithItsFailureAndSentAgain() throws Exception {
        start();
        // failNext = 1 makes the server fail the next request, so this message can only arrive on
        // a later attempt.
        server.failNext = 1;
        MRGSMap params = new MRGSMap("GET", new MRGSMap("action", "LogToServer"));
        params.put("POST", new MRGSMap("message", "retry me"));
        MRGSTransferManager.send(params);
        waitFor(() -> server.received("LogToServer").stream().anyMatch(r -> "retry me".equals(r.post.get("message"))));

        // findFirst takes the earliest recorded "retry me" request. It must carry a
        // previousRequestFailReason naming response code 500 and a non-empty
        // previousRequestIdentifier.
        ServiceServerStandIn.Received retried = server.received("LogToServer").stream()
                .filter(r -> "retry me".equals(r.post.get("message"))).findFirst().get();
        assertTrue(retried.post.get("previousRequestFailReason").contains("ResponseCode = 500"));
        assertFalse(retried.post.get("previousRequestIdentifier").isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void t04_sendBufferIsSavedEncryptedAndLoadedAgain() throws Exception {
        start();
        // The manager's private lock is held across the whole sequence, which blocks any other
        // code that takes sendLock until the finally block. Each buffer access inside is also
        // synchronized on the list itself.
        ReentrantLock sendLock = (ReentrantLock) field(MRGSTransferManager.class, null, "sendLock");
        List<MRGSMap> buffer = (List<MRGSMap>) MRGSTransferManager.getSendBuffer();
        // A buffered entry is a map with a status and the request params.
        MRGSMap request = new MRGSMap("status", 1);
        request.put("params", new MRGSMap("GET", new MRGSMap("action", "online")));
        sendLock.lock();
        try {
            synchronized (buffer) {
                buffer.add(request);
            }
            // The entry is removed after saving, so the contains check after loadSendBuffer can
            // pass only if the entry came back from what saveBuffer stored.
            MRGSTransferManager.saveBuffer();
            synchronized (buffer) {
                buffer.remove(request);
            }
            MRGSTransferManager.loadSendBuffer();
            synchronized (buffer) {
                assertTrue(buffer.contains(request));
                // The entry is removed again so that later tests find the buffer as it was.
                buffer.remove(request);
            }
        } finally {
            // Released in finally, so a failed assertion does not leave the lock held for the
            // tests after this one.
            sendLock.unlock();
        }
    }

    @Test
    public void t05_purchaseIsCheckedUnpaidThenPaidAndForwardedOnce() throws Exception {
        start();
        Replies replies = new Replies();
        MRGServiceImpl.getInstance().addListener("BankCheckReceipt", replies);
        // The same purchase (orderId GPA.1) is sent twice: first while the server treats it as
        // unpaid, then after markPaid.
        String purchase = "{\"orderId\":\"GPA.1\",\"productId\":\"gems_100\"}";
        MRGSMetrics.addPurchase(MRGSPurchaseEvent.google(SKU, purchase, "signature"));
        waitFor(() -> replies.count() == 1);
        // The unpaid check's reply carries errorText. Nothing may be forwarded to AppsFlyer yet,
        // or logged in Firebase as a valid purchase.
        assertTrue(replies.loaded.get(0).contains("errorText"));
        assertTrue(AppsFlyerLib.getInstance().logged.isEmpty());
        assertTrue(FirebaseAnalytics.logged.stream().noneMatch(e -> e.name.equals("mrgs_valid_inapp_purchase")));

        server.markPaid("GPA.1");
        MRGSMetrics.addPurchase(MRGSPurchaseEvent.google(SKU, purchase, "signature"));
        waitFor(() -> replies.count() == 2);
        // The paid reply must report 4.99, the SKU's micros in currency units.
        assertTrue(replies.loaded.get(1).contains("\"paymentAmount\":4.99"));

        AppsFlyerLib.Event forwarded = AppsFlyerLib.getInstance().logged.get(0);
        assertEquals("af_purchase", forwarded.name);
        assertEquals("gems_100", forwarded.values.get("af_content_id"));
        assertEquals(4.99, (Double) forwarded.values.get("af_revenue"), 0.001);
        // Only one AppsFlyer event in total shows that the unpaid check forwarded nothing and the
        // paid check forwarded exactly once.
        assertEquals(1, AppsFlyerLib.getInstance().logged.size());
        FirebaseAnalytics.Event valid = FirebaseAnalytics.logged.stream()
                .filter(e -> e.name.equals("mrgs_valid_inapp_purchase")).findFirst().get();
        // Firebase's valid-purchase event must carry value 4.99 and is_first_payment 1.
        assertEquals(4.99, valid.params.getDouble("value"), 0.001);
        assertEquals(1, valid.params.getInt("is_first_payment"));
    }

    @Test
    public void t06_integrationCheckReportsTheMissingMyTrackerAppIdAndTheSdkCallsMade() throws Exception {
        start();
        // The SDK's own params, read from a private field, so the check runs with what start()
        // configured.
        MRGServiceParams params = (MRGServiceParams) field(MRGServiceImpl.class, MRGServiceImpl.getInstance(), "params");
        String[] failed = new String[1];
        // While the next request fails, the first report must say the network request did not
        // complete; the second check then goes through.
        server.failNext = 1;
        IntegrationChecker.getInstance().checkIntegration(params, MRGSExternalSDKParams.newInstance(), result -> failed[0] = result.getCheckResult());
        waitFor(() -> failed[0] != null);
        assertTrue(failed[0], failed[0].contains("networkRequestCompletedSuccessfully: false"));

        String[] report = new String[1];
        IntegrationChecker.getInstance().checkIntegration(params, MRGSExternalSDKParams.newInstance(), result -> report[0] = result.getCheckResult());
        waitFor(() -> report[0] != null);

        assertEquals("", server.received("checkIntegration").get(0).post.get("mytracker_app_id"));
        // The report is plain text checked by substring, so each flag appears as "name: value".
        assertTrue(report[0], report[0].contains("networkRequestCompletedSuccessfully: true"));
        assertTrue(report[0], report[0].contains("MyTrackerAppIdIsAddedToMRGSConsole: false"));
        assertTrue(report[0].contains("MyTracker appId wasn't added to MRGS console"));
        // t01 set a user and started and stopped an activity, t05 sent a purchase.
        assertTrue(report[0].contains("userAuthorizationSuccessful: true") && report[0].contains("onStartCalled: true"));
        // These negative checks pass only after the earlier tests have run; run alone, no user or
        // purchase would exist.
        assertFalse(report[0].contains("User was not authorized") || report[0].contains("MRGSMetrics.addPurchase"));
    }

    @Test
    public void t07_configReplyReachesConfigProviderAndMyTrackerProxy() throws Exception {
        start();
        // Config comes back from the server asynchronously after start, so the test waits for it.
        // The proxy host that start() put into server.config must reach both ConfigProvider and
        // MyTracker's config.
        waitFor(() -> ConfigProvider.getInstance().getConfig() != null);
        assertEquals("proxy.tracker.test", ConfigProvider.getInstance().getConfig().getMyTrackerProxyHost());
        assertEquals("proxy.tracker.test", MyTracker.getTrackerConfig().proxyHost);
    }

    @Test
    public void t08_metricAndUserProfileReachTheirRestEndpointsWithAToken() throws Exception {
        start();
        // addMetric("level_up", 5, 2) must arrive with value 5 and level 2. Four "filler" metrics
        // are added after it, before the wait.
        MRGSMetrics.addMetric("level_up", 5, 2);
        for (int i = 0; i < 4; i++) {
            MRGSMetrics.addMetric("filler");
        }
        // metricArrived searches the recorded body for the event/metrics/add endpoint, so any
        // batch that holds level_up satisfies it.
        waitFor(() -> metricArrived("level_up"));
        // server.events maps an endpoint path to what that endpoint received.
        String metrics = server.events.get("event/metrics/add").toString();
        assertTrue(metrics, metrics.contains("\"metricCode\":\"level_up\""));
        assertTrue(metrics.contains("\"value\":5") && metrics.contains("\"level\":2"));

        MRGSTrackerUserProfile profile = new MRGSTrackerUserProfile();
        profile.setProfileFloat1(1.5f);
        MRGSTracker.trackUserProfile(profile);
        // The test waits for the profile only after flush(), and the body must name "user-1", the
        // user set in t01.
        MRGSTrackerImpl.getInstance().flush();
        waitFor(() -> server.events.containsKey("event/custom/profile/"));
        assertTrue(server.events.get("event/custom/profile/").toString().contains("user-1"));
    }

    @Test
    public void t09_myTrackerCallsReachTheTracker() throws Exception {
        start();
        String[] instanceId = new String[1];
        // The instance id comes through a callback and must equal the id MyTracker itself returns.
        MRGSMyTracker.getInstance().getInstanceId(RuntimeEnvironment.getApplication(), id -> instanceId[0] = id);
        waitFor(() -> instanceId[0] != null);
        assertEquals(MyTracker.getInstanceId(RuntimeEnvironment.getApplication()), instanceId[0]);

        // Both settings must pass straight through to MyTracker's config.
        MRGSMyTracker.getInstance().setBufferingPeriod(60);
        MRGSMyTracker.getInstance().setLaunchTimeout(15);
        assertEquals(60, MyTracker.getTrackerConfig().bufferingPeriod);
        assertEquals(15, MyTracker.getTrackerConfig().launchTimeout);

        // The event must stay in MyTracker's buffer until flush() moves it to sent, which leaves
        // the buffer empty.
        MRGSMyTracker.getInstance().trackEvent("level", Map.of("stage", "2"));
        assertTrue(MyTracker.buffered.stream().anyMatch(e -> "level".equals(e.get("name"))));
        MRGSMyTracker.getInstance().flush();
        assertTrue(MyTracker.buffered.isEmpty());
        assertTrue(MyTracker.sent.stream().anyMatch(e -> "level".equals(e.get("name"))));
    }

    @Test
    public void t10_appsFlyerIdIsKeptAndEventsReachAppsFlyer() throws Exception {
        start();
        // Two calls must return the same non-null id.
        String id = MRGSAnalytics.getInstance().getAppsFlyer().getAppsFlyerId();
        assertNotNull(id);
        assertEquals(id, MRGSAnalytics.getInstance().getAppsFlyer().getAppsFlyerId());
        assertEquals("af-dev-key", AppsFlyerLib.getInstance().devKey);

        Map<String, Object> values = new HashMap<>();
        values.put("level", 3);
        // A nested map value must reach AppsFlyer unchanged, equal to the original Map.
        values.put("reward", Map.of("coins", 10));
        MRGSAnalytics.getInstance().getAppsFlyer().sendEvent("level_done", values);
        AppsFlyerLib.Event event = AppsFlyerLib.getInstance().logged.get(AppsFlyerLib.getInstance().logged.size() - 1);
        assertEquals("level_done", event.name);
        assertEquals(Map.of("coins", 10), event.values.get("reward"));
    }

    @Test
    public void t11_firebaseEventsKeepEveryNumberAndSessionTimeIsReportedOncePerProcess() throws Exception {
        start();
        // There is one value of each type, and each must come back through its own Bundle getter:
        // the Integer as an int, the Double as a double, and 12L as a long.
        Map<String, Object> values = new HashMap<>();
        values.put("place", "shop");
        values.put("count", 3);
        values.put("price", 1.5);
        values.put("total", 12L);
        MRGSFirebaseAnalytics.getInstance().sendEvent("shop_open", values);
        FirebaseAnalytics.Event event = FirebaseAnalytics.logged.get(FirebaseAnalytics.logged.size() - 1);
        assertEquals("shop", event.params.getString("place"));
        assertEquals(3, event.params.getInt("count"));
        assertEquals(1.5, event.params.getDouble("price"), 0);
        assertEquals(12L, event.params.getLong("total"));

        // Index 2 is MRGSFirebaseModule, by t01's order. Another start, even with a null activity,
        // must not log the 30-minute event again, so the count stays at 1.
        MRGServiceImpl.getInstance().getModules().get(2).onActivityStarted(null);
        assertEquals(1, FirebaseAnalytics.logged.stream().filter(e -> e.name.equals("mrgs_cumulative_session_time_30min")).count());
    }

    @Test
    public void t12_pluginAnswersEachCallOnItsChannel() throws Exception {
        start();
        // A fresh messenger and plugin on the already started SDK, so isInitialized answers true.
        BinaryMessenger messenger = new BinaryMessenger();
        new MrgsPlugin().onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger));
        List<Object> replies = new ArrayList<>();
        MethodChannel.Result result = new MethodChannel.Result() {
            @Override
            public void success(Object value) {
                replies.add(value);
            }

            @Override
            public void error(String code, String message, Object details) {
                replies.add("error " + code);
            }

            @Override
            public void notImplemented() {
                replies.add("not implemented");
            }
        };
        messenger.send("flutter_mrgs", new MethodCall("isInitialized", null), result);
        HashMap<String, Object> args = new HashMap<>();
        args.put("eventName", "boss");
        // eventParams is a JSON string; the tracker must receive it as a map, with the number
        // turned into the string "5".
        args.put("eventParams", "{\"hp\":5}");
        messenger.send("flutter_mrgs", new MethodCall("sendMRGSMyTrackerEvent", args), result);
        // An unknown method must be answered with notImplemented.
        messenger.send("flutter_mrgs", new MethodCall("noSuchMethod", null), result);

        // This is asserted without waitFor, so each reply must arrive before its send returns, and
        // in call order.
        assertEquals(List.of(true, "OK", "not implemented"), replies);
        assertTrue(MyTracker.buffered.stream().anyMatch(e -> "boss".equals(e.get("name")) && Map.of("hp", "5").equals(e.get("params"))));
    }

    /**
     * Reads under the map's own monitor. String.valueOf turns a missing endpoint into "null",
     * which holds no metric code, so the result stays false until the first batch arrives.
     */
    private static boolean metricArrived(String code) {
        synchronized (server.events) {
            return String.valueOf(server.events.get("event/metrics/add")).contains("\"metricCode\":\"" + code + "\"");
        }
    }

    @Test
    public void t13_restRequestRefusedWithAServerErrorIsRetriedAndA400IsNot() throws Exception {
        start();
        // The first metrics POST fails and must be sent again. failNext back at 0 shows that this
        // request used up the failure.
        server.failNext = 1;
        RequestQueue.getInstance().sendMetrics(List.of(MetricEvent.builderForMetricCode("retried").build()));
        waitFor(() -> metricArrived("retried"));
        assertEquals(0, server.failNext);

        // A persistent request whose body is not JSON; the server counts it in badRequests.
        Request bad = new Request.Builder().url(MRGServiceImpl.getInstance().getUrlProvider().getMetricsUrl("4521"))
                .post(Request.RequestBody.createFromString(MediaType.APPLICATION_JSON, "not json")).persistent(true).build();
        RequestQueue.enqueue(bad);
        // Waits until there is exactly one bad request and the RequestCache holds nothing.
        waitFor(() -> server.badRequests == 1 && new RequestCache().loadRequests().isEmpty());
        // 3.5 seconds later the count must still be 1, so the refused request was not sent again.
        Thread.sleep(3500);
        assertEquals(1, server.badRequests);
    }

    @Test
    public void t14_requestKeptAtShutdownOrRefusedForARevokedTokenIsSentWithAFreshToken() throws Exception {
        start();
        // A persistent metrics request saved to the RequestCache before the queue is rebuilt, as
        // if left over from an earlier run.
        Request kept = new Request.Builder().url(MRGServiceImpl.getInstance().getUrlProvider().getMetricsUrl("4521"))
                .post(Request.RequestBody.createFromString(MediaType.APPLICATION_JSON, "[{\"metricCode\":\"from_last_run\"}]"))
                .persistent(true).build();
        new RequestCache().saveRequests(List.of(kept));
        // Tokens issued from now on live 1 second, so the 1500 ms sleep below lets the current
        // token expire.
        server.tokenLifetime = 1;
        // Clearing the private static instance makes RequestQueue.start build a new queue. That
        // queue must send the cached request and leave the cache empty.
        Field instance = RequestQueue.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        RequestQueue.start("4521", "app-secret", MRGServiceImpl.getInstance().getUrlProvider());
        waitFor(() -> metricArrived("from_last_run"));
        waitFor(() -> new RequestCache().loadRequests().isEmpty());

        Thread.sleep(1500);
        // Sent after the token has expired, and it must still arrive.
        RequestQueue.getInstance().sendMetrics(List.of(MetricEvent.builderForMetricCode("after_expiry").build()));
        waitFor(() -> metricArrived("after_expiry"));
        // The lifetime goes back to 3600 so that only the revocation below can invalidate the next
        // token.
        server.tokenLifetime = 3600;

        // After every token is revoked, the next metric must still arrive.
        server.revokeTokens();
        RequestQueue.getInstance().sendMetrics(List.of(MetricEvent.builderForMetricCode("after_revoke").build()));
        waitFor(() -> metricArrived("after_revoke"));
    }

    @Test
    public void t15_loginCarriesTheUserIdOnceCustomUserIdIsOn() throws Exception {
        start();
        // A static flag. The finally block resets it, clears MyTracker's custom user id and
        // restores "user-1", so later tests see the state t01 left.
        MRGSMyTracker.customUserIdEnabled = true;
        try {
            MRGSUsers.getInstance().setUserId("u-1");
            // With the flag on, login must send authorizeUser and a login event that carries
            // "u-1".
            MRGSMyTracker.getInstance().trackLoginEvent();
            assertTrue(MyTracker.sent.stream().anyMatch(e -> "authorizeUser".equals(e.get("name"))));
            assertTrue(MyTracker.sent.stream().anyMatch(e -> "login".equals(e.get("event")) && "u-1".equals(e.get("userId"))));
        } finally {
            MRGSMyTracker.customUserIdEnabled = false;
            MyTracker.getTrackerParams().setCustomUserId(null);
            MRGSUsers.getInstance().setUserId("user-1");
        }
    }

    @Test
    public void t16_anActivityStoppedBeforeTheListenerIsSetIsNotReplayedAsStarted() {
        // The forwarder is registered before the activity starts and stops, and the listener is
        // set only afterwards. The listener must get no start for an activity that has already
        // stopped.
        ActivityEventForwarder forwarder = new ActivityEventForwarder();
        forwarder.register(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(Activity.class).setup().stop();
        List<Activity> started = new ArrayList<>();
        forwarder.setListener(new ActivityListener() {
            @Override
            public void onActivityStarted(Activity activity) {
                started.add(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }
        });
        assertTrue(started.isEmpty());
    }

    @Test
    public void t17_limitAdTrackingIsTheFlagTheAdvertisingIdFetchReported() throws Exception {
        // Runs with false and then true, so a provider that always answers one value fails one
        // round.
        for (boolean limited : new boolean[] {false, true}) {
            // The provider and its nested GoogleAdvertisingInfo are built by reflection. The info
            // wraps AdvertisingIdClient.Info("ad-id", limited) and is put into the private
            // advertisingInfo field.
            IdProvider provider = (IdProvider) construct(GoogleAdvertisingIdProvider.class);
            Field info = GoogleAdvertisingIdProvider.class.getDeclaredField("advertisingInfo");
            info.setAccessible(true);
            info.set(provider, construct(Class.forName(GoogleAdvertisingIdProvider.class.getName() + "$GoogleAdvertisingInfo"),
                    new AdvertisingIdClient.Info("ad-id", limited)));
            assertEquals(limited, provider.isLimitAdTrackingEnabled());
        }
    }

    /**
     * Takes the first entry of getDeclaredConstructors, which Java returns in no particular order,
     * so the type must declare exactly one constructor and arguments must fit its parameters.
     */
    private static Object construct(Class<?> type, Object... arguments) throws Exception {
        java.lang.reflect.Constructor<?> constructor = type.getDeclaredConstructors()[0];
        constructor.setAccessible(true);
        return constructor.newInstance(arguments);
    }

    @Test
    public void t18_nestedMapsInAListBecomeJsonObjects() throws Exception {
        // A Map inside a List must serialize as a JSON object, giving [{"a":1}].
        assertEquals("[{\"a\":1}]", MRGSJson.toJSON(List.of(Map.of("a", 1))).toString());
    }
}
