/*
 * Checks that a MyTrackerProxy that was never started takes every call without throwing and never
 * answers getInstanceId, so the callback's slot stays null.
 */
package ru.pelraro.mrgservice.internal.my.tracker;

import static org.junit.Assert.assertNull;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NoOpMyTrackerTest {

    @Test
    public void beforeTheModuleStartsCallsAreDroppedWithoutAnAnswer() {
        MyTrackerProxy proxy = new MyTrackerProxy();
        // A one-element array lets the lambda store its answer, since a captured local must be
        // effectively final.
        String[] instanceId = new String[1];
        proxy.getInstanceId(RuntimeEnvironment.getApplication(), id -> instanceId[0] = id);
        proxy.trackEvent("level", Map.of("stage", "2"));
        proxy.setBufferingPeriod(60);
        proxy.flush();
        proxy.setUserId("user-1");
        assertNull(instanceId[0]);
    }
}
