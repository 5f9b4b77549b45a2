package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase Analytics, which is not served here with its dependencies. It records
 * each logged event and its parameters so a run can print them; nothing leaves the machine.
 */
public final class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    /** One logged event: its name and parameters. */
    public static final class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }

        @Override
        public String toString() {
            return name + " " + params;
        }
    }

    public static final List<Event> logged = new ArrayList<>();

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * Only copies the event into the static logged list, with no checks on names or parameters;
     * Firebase Analytics queues events for upload.
     */
    public void logEvent(String name, Bundle params) {
        synchronized (logged) {
            logged.add(new Event(name, params == null ? new Bundle() : new Bundle(params)));
        }
    }
}
