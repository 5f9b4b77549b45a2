/*
 * Runs the metrics SDK end to end against a local balancer and worker server, driven by a text
 * file. After the core starts, each line is dispatched on its first word. tutorial sends a step,
 * and referral builds a ReferralProperty map from Name=value pairs. event sends a custom event
 * whose values become longs when they are whole numbers and strings otherwise. Lines with any
 * other first word are skipped. A flush then sends what was queued, the test waits for the
 * worker's storages, and each received storage is printed.
 */
package com.eltenix.core.logic;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;

import com.eltenix.core.data.consts.ReferralProperty;
import com.eltenix.core.data.metrics.aggregated.events.CustomEventParams;
import com.eltenix.server.MetricsServerStandIn;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Start of the metrics SDK: SdkCore.init against the balancer and worker stand-in,
 * then the input's lines ("event NAME key=value ...", "tutorial STEP", "referral Property=value
 * ..."), a flush, and what the worker received.
 */
@RunWith(RobolectricTestRunner.class)
public class MetricsSdkExample {

    @Test
    public void run() throws Exception {
        MetricsServerStandIn server = new MetricsServerStandIn("app-key", "app-secret");
        // Set before startSdk so that the core's balancer request goes to the local server.
        System.setProperty("eltenix.balancer.url", server.getBalancerUrl());
        Context context = RuntimeEnvironment.getApplication();
        // Grants INTERNET so the core can make its requests under Robolectric.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        SdkCore core = SdkCoreTest.startSdk(context);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("input",
                "src/test/resources/examples/metrics-sdk.txt")))) {
            String[] parts = line.trim().split("\\s+");
            if (parts[0].equals("tutorial")) {
                core.sendTutorialStep(Integer.parseInt(parts[1]));
            } else if (parts[0].equals("referral")) {
                HashMap<ReferralProperty, String> referral = new HashMap<>();
                for (int i = 1; i < parts.length; i++) {
                    String[] pair = parts[i].split("=", 2);
                    // valueOf needs the exact constant name, for example Source=friend; an unknown
                    // name throws IllegalArgumentException.
                    referral.put(ReferralProperty.valueOf(pair[0]), pair[1]);
                }
                core.sendReferral(referral);
            } else if (parts[0].equals("event")) {
                CustomEventParams params = new CustomEventParams();
                for (int i = 2; i < parts.length; i++) {
                    String[] pair = parts[i].split("=", 2);
                    // An optional minus followed only by digits, so "-12" becomes a long while
                    // "1.5" and "12a" stay strings.
                    if (pair[1].matches("-?\\d+")) {
                        params.putLong(pair[0], Long.parseLong(pair[1]));
                    } else {
                        params.putString(pair[0], pair[1]);
                    }
                }
                // parts[1] is the event name, and the params start at parts[2].
                core.sendCustomEvent(parts[1], params);
            }
        }
        core.flushPendingEvents();
        // Waits for at least two received storages, the same count the tests wait for after a
        // first flush.
        SdkCoreTest.waitFor(() -> server.received.size() >= 2);
        for (MetricsServerStandIn.Received received : server.received) {
            System.out.println("worker received: " + received);
        }
        server.stop();
    }
}
