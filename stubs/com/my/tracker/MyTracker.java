package com.my.tracker;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-in for the MyTracker SDK, which is not served here. It keeps its config and params, makes
 * an instance id once and keeps it in the app's storage, and buffers tracked events until flush()
 * moves them to the sent list; nothing leaves the machine.
 */
public final class MyTracker {

    public interface AttributionListener {
        void onReceiveAttribution(MyTrackerAttribution attribution);
    }

    private static final MyTrackerParams PARAMS = new MyTrackerParams();
    private static final MyTrackerConfig CONFIG = new MyTrackerConfig();
    /** Events tracked since the last flush, and those flushed: each a map with its "event" name. */
    public static final List<Map<String, Object>> buffered = new ArrayList<>();
    public static final List<Map<String, Object>> sent = new ArrayList<>();
    public static volatile String appId;
    public static volatile boolean debugMode;
    public static volatile AttributionListener attributionListener;

    public static void setDebugMode(boolean enabled) {
        debugMode = enabled;
    }

    public static MyTrackerParams getTrackerParams() {
        return PARAMS;
    }

    public static MyTrackerConfig getTrackerConfig() {
        return CONFIG;
    }

    /**
     * The listener is only stored and never called here, whereas MyTracker passes attribution data
     * to it once received.
     */
    public static void setAttributionListener(AttributionListener listener) {
        attributionListener = listener;
    }

    /**
     * Only the id is kept; the application is ignored and nothing starts, whereas MyTracker begins
     * tracking here.
     */
    public static void initTracker(String trackerId, Application application) {
        appId = trackerId;
    }

    public static String getInstanceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("mytracker-stand-in", Context.MODE_PRIVATE);
        synchronized (PARAMS) {
            String id = prefs.getString("instanceId", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString("instanceId", id).apply();
            }
            return id;
        }
    }

    private static void track(String event, Map<String, ?> values) {
        Map<String, Object> tracked = new HashMap<>();
        if (values != null) {
            tracked.putAll(values);
        }
        tracked.put("event", event);
        synchronized (buffered) {
            buffered.add(tracked);
        }
    }

    public static void trackEvent(String name, Map<String, String> eventParams) {
        Map<String, Object> values = new HashMap<>();
        values.put("name", name);
        if (eventParams != null) {
            values.put("params", new HashMap<>(eventParams));
        }
        track("custom", values);
    }

    public static void trackLaunchManually(Activity activity) {
        track("launch", null);
    }

    public static void trackLoginEvent(String userId, String vkConnectId, Map<String, String> eventParams) {
        track("login", eventParams == null ? java.util.Collections.singletonMap("userId", userId) : withUser(userId, eventParams));
    }

    public static void trackRegistrationEvent(String userId, String vkConnectId, Map<String, String> eventParams) {
        track("registration", eventParams == null ? java.util.Collections.singletonMap("userId", userId) : withUser(userId, eventParams));
    }

    private static Map<String, Object> withUser(String userId, Map<String, String> eventParams) {
        Map<String, Object> values = new HashMap<>(eventParams);
        values.put("userId", userId);
        return values;
    }

    public static void trackPurchaseEvent(JSONObject skuDetails, JSONObject purchaseData, String dataSignature) {
        Map<String, Object> values = new HashMap<>();
        values.put("sku", skuDetails.toString());
        values.put("purchase", purchaseData.toString());
        track("purchase", values);
    }

    /**
     * Moves buffered events to the sent list; MyTracker sends its buffer to its servers instead.
     */
    public static void flush() {
        synchronized (buffered) {
            sent.addAll(buffered);
            buffered.clear();
        }
    }
}
