/*
 * Drives the plugin end to end. A server object records what the SDK sends, and a BinaryMessenger
 * built in the test carries each MethodCall to the attached MrgsPlugin. ServiceSdkTest.waitFor
 * turns every asynchronous reply into a blocking step, so the printed lines follow the input
 * order. The server URL goes into a system property before the plugin attaches.
 */
package flutter.mrgs;

import static ru.pelraro.mrgservice.internal.ServiceSdkTest.waitFor;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.my.tracker.MyTracker;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import server.standin.ServiceServerStandIn;

/**
 * Start of the Flutter plugin: does the engine's part, attaching a new MrgsPlugin
 * with the application context, then sends the input's method calls ("method JSON-arguments" a
 * line) on the channel "flutter_mrgs" and prints each reply. At the end it lets the SDK send and
 * prints what the stand-ins received.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterHostExample {

    @Test
    public void run() throws Exception {
        ServiceServerStandIn server = new ServiceServerStandIn("4521", "app-secret");
        server.myTrackerAppIds.add("tracker-1");
        // The SDK finds this server through the mrgs.server.url property, which is set before any
        // input call can start it.
        System.setProperty("mrgs.server.url", server.getUrl());
        BinaryMessenger messenger = new BinaryMessenger();
        new MrgsPlugin().onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger));

        for (String line : Files.readAllLines(Paths.get(System.getProperty("input",
                "src/test/resources/examples/flutter-calls.txt")))) {
            if (line.isBlank()) {
                continue;
            }
            // The limit of 2 keeps the JSON text whole even when it has spaces: "m {"a": 1}" gives
            // the method "m" and the full object text.
            String[] parts = line.trim().split("\\s+", 2);
            // This stays null for a line without JSON, so the call then carries null arguments,
            // not an empty map.
            HashMap<String, Object> arguments = null;
            if (parts.length > 1) {
                JSONObject json = new JSONObject(parts[1]);
                arguments = new HashMap<>();
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Values are copied as org.json returns them, so a nested object or array
                    // arrives as a JSONObject or JSONArray, not as a Map or List.
                    arguments.put(key, json.get(key));
                }
            }
            // A one-element array, because the anonymous Result may only write to an effectively
            // final local. Whichever of its three methods runs sets the text that the next line
            // waits for.
            String[] reply = new String[1];
            messenger.send("flutter_mrgs", new MethodCall(parts[0], arguments), new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                    reply[0] = "success: " + result;
                }

                @Override
                public void error(String code, String message, Object details) {
                    reply[0] = "error: " + code + " " + message;
                }

                @Override
                public void notImplemented() {
                    reply[0] = "not implemented";
                }
            });
            // Blocks until a reply comes, for at most about 30 seconds (600 rounds of 50 ms). If
            // no reply comes, the AssertionError ends the run.
            waitFor(() -> reply[0] != null);
            System.out.println(parts[0] + " -> " + reply[0]);
        }

        try {
            // All three conditions must hold together. waitFor throws only after its full wait, so
            // an input that lacks one of them spends about 30 seconds here before printing.
            waitFor(() -> !server.received("BankCheckReceipt").isEmpty() && !server.received("checkIntegration").isEmpty()
                    && server.events.containsKey("event/metrics/add"));
        } catch (AssertionError notAllSent) {
            // an input without a purchase, an integration check or a metrics event sends less: print what came
        }
        System.out.println("service server received:");
        // Each entry shows the action name and only the keys of its POST fields, not their values.
        for (ServiceServerStandIn.Received received : server.received) {
            System.out.println("  " + received.action + " " + received.post.keySet());
        }
        System.out.println("  REST events: " + server.events);
        // These lines print what the SDK forwarded to each analytics library during the run.
        System.out.println("Firebase logged: " + FirebaseAnalytics.logged);
        System.out.println("AppsFlyer logged: " + AppsFlyerLib.getInstance().logged);
        System.out.println("MyTracker sent: " + MyTracker.sent);
        System.out.println("MyTracker buffered: " + MyTracker.buffered);
        // Called last, after every recorded request has been printed.
        server.stop();
    }
}
