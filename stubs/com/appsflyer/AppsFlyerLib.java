package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the AppsFlyer SDK, whose real library sends to outside servers, which no run here
 * may do. It makes the AppsFlyer UID once and keeps it in the app's storage, keeps the dev key it
 * was started with, and records each event it is given so a run can print them.
 */
public final class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    /** One logged event: its name and values. */
    public static final class Event {
        public final String name;
        public final Map<String, Object> values;

        Event(String name, Map<String, Object> values) {
            this.name = name;
            this.values = values;
        }

        @Override
        public String toString() {
            return name + " " + values;
        }
    }

    public final List<Event> logged = new ArrayList<>();
    public volatile String devKey;
    public volatile boolean started;
    public volatile boolean debugLog;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    /**
     * Only the dev key is kept; the listener and context are ignored, whereas AppsFlyer delivers
     * conversion data to the listener.
     */
    public AppsFlyerLib init(String devKey, Object conversionListener, Context context) {
        this.devKey = devKey;
        return this;
    }

    /**
     * Only sets a flag; AppsFlyer starts its session and reporting here.
     */
    public void start(Context context) {
        started = true;
    }

    public void setDebugLog(boolean enabled) {
        debugLog = enabled;
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        synchronized (logged) {
            logged.add(new Event(eventName, eventValues == null ? new HashMap<>() : new HashMap<>(eventValues)));
        }
    }

    public synchronized String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appsflyer-stand-in", Context.MODE_PRIVATE);
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + UUID.randomUUID().getMostSignificantBits();
            prefs.edit().putString("uid", uid).apply();
        }
        return uid;
    }
}
