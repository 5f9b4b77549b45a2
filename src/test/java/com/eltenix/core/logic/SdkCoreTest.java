/*
 * Tests the metrics core under Robolectric against a local balancer and worker server. It covers
 * balancer limits at init, events reaching the worker, once-per-user tutorial steps and referrals,
 * and failed batches that are kept. It also covers state saved on stop, people and progression
 * data, the session timeout, merging, config exclusion, signed URLs and storage round trips.
 * startSdk resets the core singleton as a new process would and waits for the balancer config.
 * waitFor polls a condition while idling the main looper, and receivedEvents collects one event
 * code from every received storage. Each test gets a fresh server, with the balancer URL property
 * pointing at it.
 */
package com.eltenix.core.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.eltenix.core.data.consts.ReferralProperty;
import com.eltenix.core.data.metrics.aggregated.events.CustomEventParams;
import com.eltenix.core.data.metrics.aggregated.people.PeopleRecord;
import com.eltenix.core.data.metrics.aggregated.progression.params.ProgressionEventParams;
import com.eltenix.core.data.metrics.aggregated.progressionevent.EventState;
import com.eltenix.core.data.metrics.aggregated.progressionevent.ProgressionEventRecord;
import com.eltenix.core.data.metrics.aggregated.progressionevent.ProgressionMerger;
import com.eltenix.core.data.metrics.aggregated.progressionevent.ProgressionMetric;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.network.HttpRequest;
import com.eltenix.core.utils.StorageUtils;
import com.eltenix.server.MetricsServerStandIn;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SdkCoreTest {

    private MetricsServerStandIn server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = new MetricsServerStandIn("app-key", "app-secret");
        System.setProperty("eltenix.balancer.url", server.getBalancerUrl());
        context = RuntimeEnvironment.getApplication();
        // Granted at install on a device, as a normal permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A new process: the singleton is made anew, then init waits for the balancer's config. */
    public static SdkCore startSdk(Context context) throws Exception {
        // Reflection clears the private static instance so that getInstance builds a new core, as
        // a restarted process would.
        Field instance = SdkCore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Cleared so an advertising id from an earlier start is not reused.
        DeviceUtils.advertisingId = null;
        SdkCore core = SdkCore.getInstance();
        core.init(context, "app-key", "app-secret");
        // The worker address stays empty until the balancer answers, so a non-empty worker means
        // init has applied the config.
        waitFor(() -> core.getNetworkConfig().getWorker().length() > 0);
        return core;
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about ten seconds. Each round first runs pending
        // main-looper work so tasks posted there can complete.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checks once more after the loop so that a timeout fails the test instead of returning
        // quietly.
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** Every event array of one code that the worker received, across storages and levels. */
    private List<JSONObject> receivedEvents(String code) {
        List<JSONObject> events = new ArrayList<>();
        for (MetricsServerStandIn.Received received : server.received) {
            // A received storage maps level keys to objects, and each level may hold an events
            // object that maps codes to arrays.
            for (String level : iterable(received.storage.keys())) {
                JSONObject levelEvents = received.storage.optJSONObject(level).optJSONObject("events");
                JSONArray array = levelEvents == null ? null : levelEvents.optJSONArray(code);
                // A level without events, or without this code, adds nothing.
                for (int i = 0; array != null && i < array.length(); i++) {
                    events.add(array.optJSONObject(i));
                }
            }
        }
        return events;
    }

    private static <T> Iterable<T> iterable(java.util.Iterator<T> iterator) {
        // The same iterator is returned every time, so the result can be looped over only once.
        return () -> iterator;
    }

    /**
     * Reads a private list field through reflection; access errors become AssertionError so that
     * lambdas can call it without a checked exception.
     */
    private static boolean isEmpty(Field list, Object owner) {
        try {
            return ((List<?>) list.get(owner)).isEmpty();
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * storages is the total number of received storages to wait for, not the number of new ones
     * since this call.
     */
    private void flushAndWait(SdkCore core, int storages) throws InterruptedException {
        core.flushPendingEvents();
        waitFor(() -> server.received.size() >= storages);
    }

    @Test
    public void initAppliesTheBalancerLimitsAndEventsReachTheWorkerSigned() throws Exception {
        // Limits the balancer returns: a batch size of 50 and at most two params per event.
        server.countForRequest = 50;
        server.eventParamsCount = 2;
        SdkCore core = startSdk(context);
        assertEquals(50, core.getNetworkConfig().getCountForRequest());

        CustomEventParams params = new CustomEventParams();
        params.putInt("coins", 5);
        params.putString("place", "shop");
        // A third param exceeds the two-param limit, so only coins and place arrive, as the length
        // check of 2 shows.
        params.putInt("dropped", 1);
        core.sendCustomEvent("purchase", params);
        flushAndWait(core, 2);

        // Along with the custom event, the worker gets exactly one ai record and one ui record.
        assertEquals(1, receivedEvents("ai").size());
        assertEquals(1, receivedEvents("ui").size());
        JSONObject event = receivedEvents("ce").get(0);
        assertEquals("purchase", event.getString("name"));
        JSONObject sent = event.getJSONArray("entries").getJSONObject(0).getJSONObject("params");
        assertEquals(5, sent.getInt("coins"));
        assertEquals("shop", sent.getString("place"));
        assertEquals(2, sent.length());
    }

    @Test
    public void tutorialStepsAndReferralAreSentOncePerUser() throws Exception {
        SdkCore core = startSdk(context);
        HashMap<ReferralProperty, String> referral = new HashMap<>();
        referral.put(ReferralProperty.Source, "friend");
        core.sendTutorialStep(1);
        // The repeated step 1 and the repeated referral are dropped, leaving two tr events and one
        // rf event.
        core.sendTutorialStep(1);
        core.sendTutorialStep(2);
        core.sendReferral(referral);
        core.sendReferral(referral);
        flushAndWait(core, 2);

        assertEquals(2, receivedEvents("tr").size());
        assertEquals(1, receivedEvents("tr").get(0).getInt("step"));
        assertEquals(1, receivedEvents("rf").size());
        assertEquals("friend", receivedEvents("rf").get(0).getString("source"));
    }

    @Test
    public void failedBatchesAreKeptAndSentWithTheNextFlush() throws Exception {
        SdkCore core = startSdk(context);
        // While the worker refuses, the flushed batch must stay queued on the user instead of
        // being lost.
        server.workerFails = true;
        core.sendTutorialStep(1);
        core.flushPendingEvents();
        Field queue = UserData.class.getDeclaredField("metricsStorages");
        queue.setAccessible(true);
        UserData user = core.getUserData().getActiveUserData();
        // Waits for a refusal to be counted and for the user's metricsStorages list to be
        // non-empty.
        waitFor(() -> server.refused.get() > 0 && !isEmpty(queue, user));
        assertEquals(0, server.received.size());

        server.workerFails = false;
        core.sendTutorialStep(2);
        // Waits for three storages in total; both steps arrive, which shows the refused step 1 was
        // sent with this flush.
        flushAndWait(core, 3);
        assertEquals(2, receivedEvents("tr").size());
    }

    @Test
    public void stoppingWithTheLastActivitySavesStateThatTheNextStartReads() throws Exception {
        SdkCore core = startSdk(context);
        core.sendTutorialStep(1);
        // Stopping the only activity is what makes the core save its state here.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        activity.stop();

        SdkCore restarted = startSdk(context);
        // The restarted core sends the saved step 1 by itself.
        waitFor(() -> receivedEvents("tr").size() == 1);
        restarted.sendTutorialStep(1);
        restarted.sendTutorialStep(2);
        // Waits for one more storage than already received. Step 1 is still a repeat for the
        // restored user, so only two tr events exist in the end.
        flushAndWait(restarted, server.received.size() + 1);
        assertEquals(2, receivedEvents("tr").size());
    }

    @Test
    public void peopleAndProgressionDataAreCarriedInTheSentStorage() throws Exception {
        // Starts and then stops tracking so that the profile saved next is read by a fresh start.
        startSdk(context).stopTracking();
        // The birthday is in day.month.year form; the test expects a birth year of 1990 and this
        // gender stored as 2.
        StorageUtils.saveString(context, "profile", "{\"gender\":\"female\",\"birthday\":\"21.05.1990\"}");
        SdkCore core = startSdk(context);
        core.trackMetric(new ProgressionMetric("level_1", new ProgressionEventParams(), EventState.Opened));
        // Opening and then closing level_1 yields exactly one pe event.
        core.trackMetric(new ProgressionMetric("level_1", new ProgressionEventParams(), EventState.Closing));
        core.flushPendingEvents();
        waitFor(() -> receivedEvents("pe").size() == 1 && receivedEvents("pl").size() == 1);

        assertEquals("level_1", receivedEvents("pe").get(0).getString("id"));
        JSONObject people = receivedEvents("pl").get(0).getJSONObject("data");
        assertEquals(2, people.getInt("gender"));
        assertEquals(1990, people.getInt("birthYear"));
    }

    @Test
    public void aSessionRestartsOnlyAfterTheTimeoutAndANullFirstUserIdIsTheDefaultUser() throws Exception {
        UserTrackingState state = startSdk(context).getUserData();
        UserData data = state.getActiveUserData();
        long now = DeviceUtils.getCurrentTimeSeconds();
        // With session id 0, a background gap of 60 seconds keeps the session, and 601 seconds
        // starts a new one whose id is at least the current time, so the timeout lies between
        // them.
        data.setSessionId(0);
        data.setLastBackgroundTime(now - 60);
        state.checkSession();
        assertEquals(0, data.getSessionId());
        data.setLastBackgroundTime(now - 601);
        state.checkSession();
        assertTrue(data.getSessionId() >= now);

        UserTrackingState fresh = new UserTrackingState();
        // Setting a null first id still creates exactly one user, the default one.
        fresh.setActiveUserId(null);
        assertEquals(1, fresh.getUserCount());
    }

    @Test
    public void anOpenedProgressionIsKeptOnceAndPeopleDataMergesAfterAReset() {
        ConcurrentHashMap<String, CopyOnWriteArrayList<ProgressionEventRecord>> active = new ConcurrentHashMap<>();
        ConcurrentHashMap<String, CopyOnWriteArrayList<ProgressionEventRecord>> incoming = new ConcurrentHashMap<>();
        // An already opened level_1 merged with two Closing records keeps a single record.
        active.put("level_1", new CopyOnWriteArrayList<>(List.of(new ProgressionEventRecord(new ProgressionEventParams(), EventState.Opened))));
        incoming.put("level_1", new CopyOnWriteArrayList<>(List.of(new ProgressionEventRecord(new ProgressionEventParams(), EventState.Closing),
                new ProgressionEventRecord(new ProgressionEventParams(), EventState.Closing))));
        assertEquals(1, new ProgressionMerger(active, incoming).merge().get("level_1").size());

        PeopleRecord record = new PeopleRecord(new HashMap<>());
        // Merging null leaves the data as it was, and a later map is still merged in.
        record.mergeData(null);
        record.mergeData(new HashMap<>(Map.of("gender", 2)));
        assertEquals(2, record.getData().get("gender"));
    }

    @Test
    public void aConfigWithoutAnExclusionTableExcludesPlayersAndASignedRequestWithoutParamsHasAQuery() throws Exception {
        // An exclude value with no exclusion table excludes any player id.
        assertTrue(new NetworkConfig(new JSONObject("{\"exclude\":5}")).isPlayerExcluded("p"));
        startSdk(context);
        // Port 9 on the local host; the request is only built and never sent.
        HttpRequest request = new HttpRequest("http://127.0.0.1:9/core");
        request.setSigned(true);
        request.setPostBody(new byte[] {1});
        // Signing adds /?s= after the path even when the request has a body instead of params.
        assertTrue(request.buildUrl(), request.buildUrl().startsWith("http://127.0.0.1:9/core/?s="));
    }

    @Test
    public void queuedStoragesAreSavedWithTheUserDataAndLoadedAgain() throws Exception {
        // One storage is queued on a user, saved with the flag true and loaded back; draining must
        // return that storage.
        UserData data = new UserData();
        data.addMetricsStorage(new MetricsStorage());
        StorageUtils.saveObject(context, data, "queued", true);
        assertEquals(1, StorageUtils.loadObject(context, UserData.class, "queued", true).drainMetricsStorages().size());
    }

    @Test
    public void theOldStateFileGivesTheLevelAtTheByteAlignedMarker() throws Exception {
        // These bytes are written under the old state file name, and loadState must read level 5
        // from them.
        byte[] b1 = {0x07, (byte) 0x87, 0x00, 0x11, 0x78, 0x70, 0x00, 0x00, 0x00, 0x05};
        Files.write(new File(context.getFilesDir(), "b1").toPath(), b1);
        assertEquals(5, StorageUtils.loadState(context).getLevel());
    }
}
