/*
 * Tests push handling under Robolectric. It covers posting and replacing notifications by message
 * id, handing silent messages to the app as broadcasts, and keeping the registration id tied to
 * the app version. It also covers queuing push-token metrics until the core starts, and reporting
 * the Play services check. Each message runs through PushNotificationTask, and completion is
 * awaited by polling a flag set in onPostExecute. Meanwhile waitFor idles the main looper, which
 * lets the posted result run.
 */
package app.push.support;

import static com.eltenix.core.logic.SdkCoreTest.startSdk;
import static com.eltenix.core.logic.SdkCoreTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.logic.SdkCore;
import com.eltenix.server.MetricsServerStandIn;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushSupportTest {

    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * A metric named "Push Token" with the code "pt", whose only value is the token. The queue
     * test searches the sent storage for that code.
     */
    static final class PushToken extends Metric {
        PushToken(String token) {
            super("Push Token", "pt");
            putValue("token", token);
        }
    }

    /**
     * Arguments alternate key then value; for example, message("id", "7", "title", "Hi") gives
     * {id=7, title=Hi}, and a repeated key keeps the later value.
     */
    private static Map<String, String> message(String... keyValues) {
        Map<String, String> fields = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            fields.put(keyValues[i], keyValues[i + 1]);
        }
        return fields;
    }

    private void receive(Map<String, String> fields) throws InterruptedException {
        receive(context, fields);
    }

    /** Runs PushNotificationTask with the message's fields as the push receiver does. */
    static void receive(Application context, Map<String, String> fields) throws InterruptedException {
        // A one-element array lets the anonymous subclass set a flag that the waiting lambda can
        // read.
        boolean[] done = new boolean[1];
        new PushNotificationTask() {
            // Overridden only to mark completion; the notification passed in, even a null one, is
            // ignored.
            @Override
            protected void onPostExecute(Notification notification) {
                done[0] = true;
            }
        }.execute(context, fields);
        waitFor(() -> done[0]);
    }

    @Test
    public void messagePostsOneNotificationOnTheDefaultChannelTheSameIdReplacesItAndATapCarriesItsMessage() throws Exception {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Two messages with id 7 and one with id 8 should leave two notifications, because the
        // second id 7 replaces the first.
        receive(message("id", "7", "title", "Hello", "text", "World"));
        receive(message("id", "7", "title", "Again", "text", "Later"));
        receive(message("id", "8", "title", "Other", "text", "Newest"));

        assertEquals(2, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getNotification(7);
        assertEquals("_eltenix", notification.getChannelId());
        assertEquals("Again", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Later", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(notification.getSmallIcon() != null);
        // The tap intent carries the whole message as a serializable extra, so its text shows the
        // replacing message's title=Again.
        Object tapped = shadowOf(notification.contentIntent).getSavedIntent().getSerializableExtra("com.eltenix.android.MESSAGE_BUNDLE");
        assertTrue(tapped.toString(), tapped.toString().contains("title=Again"));
    }

    @Test
    public void silentMessageIsHandedToTheAppWithoutANotification() throws Exception {
        // The silent flag sends the message to the app as a RECEIVED broadcast and posts no
        // notification.
        receive(message("id", "3", "silent", "true", "payload", "x"));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        assertEquals("com.eltenix.android.push.RECEIVED", shadowOf(context).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void registrationIdHoldsOnlyForTheVersionItWasSavedWith() throws Exception {
        // The id is saved with surrounding spaces and must read back trimmed.
        RegistrationStore.saveRegistrationId(context, " token-1 ");
        assertEquals("token-1", RegistrationStore.getRegistrationId(context));
        // Raising the installed versionCode to 2 makes the stored id stale, so it now reads as an
        // empty string.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionCode = 2;
        assertEquals("", RegistrationStore.getRegistrationId(context));
    }

    @Test
    public void queuedPushTokenReplacesTheEarlierOneAndReachesSdkCoreOnceReady() throws Exception {
        MetricsServerStandIn server = new MetricsServerStandIn("app-key", "app-secret");
        System.setProperty("eltenix.balancer.url", server.getBalancerUrl());
        shadowOf(context).grantPermissions(Manifest.permission.INTERNET);
        // Clears the core singleton so that no core is running while the tokens are queued.
        Field instance = SdkCore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        MetricsQueue.enqueueMetric(context, new PushToken("old"));
        // The second token is queued after the first, and only the second should reach the worker.
        MetricsQueue.enqueueMetric(context, new PushToken("new"));
        // Flushes the queue to where the core picks it up once it is ready; it does not send to
        // the server here.
        MetricsQueue.flushMetrics(context);

        SdkCore core = startSdk(context);
        core.flushPendingEvents();
        // Polls until some received storage mentions the pt code, then checks that only the newer
        // token was sent.
        waitFor(() -> server.received.stream().anyMatch(r -> r.storage.toString().contains("\"pt\"")));
        String sent = server.received.toString();
        assertTrue(sent.contains("\"token\":\"new\""));
        assertFalse(sent.contains("\"token\":\"old\""));
        server.stop();
    }

    @Test
    public void playServicesCheckReportsItsCodeOnADeviceWithoutThem() {
        String[] failure = new String[1];
        // In this test environment the check fails and hands an error text, ending in a code, to
        // the callback.
        assertFalse(PlayServicesCheck.isPlayServicesAvailable(context, error -> failure[0] = error));
        assertTrue(failure[0], failure[0].startsWith("This device is not supported. Code: "));
    }
}
