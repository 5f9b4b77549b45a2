/*
 * Buffers tracker events by normalized endpoint and sends them through RequestQueue in batches.
 * trackEvent passes an event through TrackerEventEnricher and buffers it in the callback unless it
 * is too large; trackUserProfile builds a profile event directly. Each add checks whether a flush
 * is due by count or by time, and flushIfDue checks the time alone. flush copies and clears every
 * buffer under the map's lock, splitting each copy into batches that fit the size limit. Nothing
 * is sent before the service is initialized.
 */
package ru.pelraro.mrgservice.tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import androidx.annotation.Nullable;

import ru.pelraro.mrgservice.AppUtils;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSUsers;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.internal.RequestQueue;
import ru.pelraro.mrgservice.utils.StringUtils;
import ru.pelraro.mrgservice.utils.optional.Consumer;

@SuppressWarnings("WeakerAccess")
public final class MRGSTrackerImpl {

    /**
     * One minute, in seconds, between time-based flushes.
     */
    private static final int flushIntervalSeconds = (int) TimeUnit.MINUTES.toSeconds(1);
    /**
     * Maps each normalized endpoint to its pending events; the map is also the lock for every
     * buffer and for writes of lastFlushTime.
     */
    private final Map<String, List<MRGSTrackerEvent>> eventsByEndpoint = new HashMap<>();
    /**
     * Starts at 0, so the first time check is due once the current time reaches
     * flushIntervalSeconds.
     */
    private long lastFlushTime = 0;

    private static volatile MRGSTrackerImpl instance;

    public static MRGSTrackerImpl getInstance() {
        // Double-checked locking: the volatile field and the second check under the class lock
        // make sure only one instance is ever created.
        MRGSTrackerImpl localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSTrackerImpl.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new MRGSTrackerImpl();
                }
            }
        }
        return localInstance;
    }

    /**
     * Package-private, so code outside this package goes through getInstance.
     */
    MRGSTrackerImpl() {
    }

    /**
     * Rejects events whose UTF-8 JSON exceeds 131070 bytes. It is checked after enrichment,
     * because the added fields count toward the size. A serialisation error also rejects the
     * event.
     */
    private boolean isEventSizeValid(final MRGSTrackerEvent event) {
        try {
            if (TrackerUtils.getEventSize(event) > 131070) {
                MRGSLog.vp("MRGSTracker trackEvent, couldn't send event, case event size over 128kb");
                MRGSLog.vp("MRGSTracker trackEvent, didn't send event: " + event.toJson());
                return false;
            }
        } catch (Throwable e) {
            MRGSLog.vp("MRGSTracker trackEvent, couldn't send event, cause: " + e);
            return false;
        }
        return true;
    }

    /**
     * A flush happens when one endpoint buffer holds 20 or more events, or when
     * flushIntervalSeconds have passed since the last flush. A null list checks only the time.
     */
    // Not synchronized on this: flush takes the buffer's lock, and callers may already hold it.
    private void flushIfNeeded(@Nullable final List<MRGSTrackerEvent> events) {
        // For example, with lastFlushTime 1000, a check at 1059 with 19 buffered events waits,
        // while a check at 1060, or a 20th event, flushes.
        if ((events != null && events.size() >= 20) ||
                (AppUtils.getCurrentTime() >= lastFlushTime + flushIntervalSeconds)) {
            // If the service is not initialized, flush returns without touching lastFlushTime, so
            // every later add still finds the time due.
            flush();
        }
    }

    private void sendInChunks(final String endpoint, final List<MRGSTrackerEvent> events) {
        // Each batch becomes one RequestQueue.send; flush never passes an empty list here.
        for (List<MRGSTrackerEvent> separateEvents : splitByLimit(events, 131070)) {
            RequestQueue.getInstance().send(endpoint, separateEvents);
        }
    }

    /**
     * Does nothing until the service is initialised, so events stay buffered. The timestamp is
     * updated even when no events are sent, which restarts the interval.
     */
    public void flush() {
        if (!MRGService.getInstance().isInitialized()) {
            return;
        }
        synchronized (eventsByEndpoint) {
            // Written under the buffer lock, the same lock trackEvent holds when its flush check
            // reads this field.
            lastFlushTime = AppUtils.getCurrentTime();
            // This is empty only when no endpoint was ever added; endpoints whose lists were
            // cleared still reach the loop and are skipped there.
            if (eventsByEndpoint.values().isEmpty()) {
                return;
            }
            for (Map.Entry<String, List<MRGSTrackerEvent>> entry : eventsByEndpoint.entrySet()) {
                List<MRGSTrackerEvent> events = entry.getValue();
                if (!events.isEmpty()) {
                    // The batches come from a copy of the buffer, so clearing the buffer next does
                    // not empty what was handed to RequestQueue.
                    sendInChunks(entry.getKey(), new ArrayList<>(events));
                    // The list is cleared rather than removed, so the endpoint's next event reuses
                    // it.
                    events.clear();
                }
            }
        }
    }

    public void flushIfDue() {
        flushIfNeeded(null);
    }

    // Batches events so that each batch's total JSON size plus its event count stays within the limit
    @SuppressWarnings("SameParameterValue")
    List<List<MRGSTrackerEvent>> splitByLimit(final List<MRGSTrackerEvent> originalList, int limit) {
        List<List<MRGSTrackerEvent>> result = new ArrayList<>();
        List<MRGSTrackerEvent> current = new ArrayList<>();
        result.add(current);
        int currentSize = 0;
        for (MRGSTrackerEvent event : originalList) {
            try {
                int eventSize = TrackerUtils.getEventSize(event);
                currentSize += eventSize;
                // Each batch's byte total plus the count of events already in it must not exceed
                // the limit. For example, with limit 100 and sizes 40, 40 and 30: 0+40 fits, 1+80
                // fits, and 2+110 starts a new batch holding 30. An event that fails to serialise
                // is dropped. Empty input yields one empty batch.
                if ((current.size() + currentSize) > limit) {
                    current = new ArrayList<>();
                    result.add(current);
                    // currentSize restarts at this event's size alone, since the event is the new
                    // batch's first member.
                    currentSize = eventSize;
                }
                current.add(event);
            } catch (Throwable e) {
                MRGSLog.vp("MRGSTracker sendSafety, separate event by limit exception: " + e);
            }
        }
        return result;
    }

    public void trackEvent(final MRGSTrackerEvent event) {
        MRGSLog.vp("MRGSTracker trackEvent: " + event);

        if (event == null) {
            MRGSLog.vp("MRGSTracker trackEvent, failed: event cannot be null");
            return;
        }

        if (StringUtils.isEmpty(event.endpoint)) {
            MRGSLog.vp("MRGSTracker trackEvent, failed: event's endpoint cannot be null or empty");
            return;
        }

        // Buffering happens in the enricher's callback, so the size check and the endpoint lookup
        // see the enriched event.
        TrackerEventEnricher.enrich(event, new Consumer<MRGSTrackerEvent>() {
            @Override
            public void accept(MRGSTrackerEvent event) {
                if (!isEventSizeValid(event)) return;
                // Covers both the add and the flush check; flush takes the same lock again, which
                // a Java monitor allows on the same thread.
                synchronized (eventsByEndpoint) {
                    // "a", "/a" and "a/" all map to the same buffer, "/a/".
                    String endpoint = TrackerUtils.normalizeEndpoint(event.endpoint);
                    List<MRGSTrackerEvent> eventList = eventsByEndpoint.get(endpoint);
                    if (eventList == null) {
                        eventList = new ArrayList<>();
                        eventsByEndpoint.put(endpoint, eventList);
                    }
                    eventList.add(event);
                    // Passing this endpoint's list lets the count rule fire for it, and flush then
                    // sends every endpoint, not only this one.
                    flushIfNeeded(eventList);
                }
            }
        });
    }

    public void trackUserProfile(final MRGSTrackerUserProfile profile) {
        MRGSLog.vp("MRGSTracker trackUserProfile: " + profile);

        if (profile == null) {
            MRGSLog.vp("MRGSTracker trackUserProfile, failed: profile cannot be null");
            return;
        }

        // A profile cannot be sent without a current user id. The id and update time are written
        // into the caller's profile object.
        String currentUserId = MRGSUsers.getInstance().getCurrentUserId();
        if (StringUtils.isEmpty(currentUserId)) {
            MRGSLog.vp("MRGSTracker trackUserProfile, failed: user id wasn't set with MRGSUsers");
            return;
        }

        profile.setUserId(currentUserId);
        profile.setUpdateTime(AppUtils.getCurrentTime());

        try {
            // If toJson throws, the catch below drops the profile, after its user id and update
            // time have already been set.
            String params = profile.toJson().toString();
            // Profile events skip TrackerEventEnricher, so they carry only the profile fields.
            MRGSTrackerEvent event = new MRGSTrackerEvent("/event/custom/profile/", params);

            // The same size rule as for events, measured on the profile JSON.
            if (!isEventSizeValid(event)) return;

            // From here on, buffering matches trackEvent: the same lock, the same normalization
            // and the same flush check.
            synchronized (eventsByEndpoint) {
                String endpoint = TrackerUtils.normalizeEndpoint(event.endpoint);
                List<MRGSTrackerEvent> eventList = eventsByEndpoint.get(endpoint);
                if (eventList == null) {
                    eventList = new ArrayList<>();
                    eventsByEndpoint.put(endpoint, eventList);
                }
                eventList.add(event);
                flushIfNeeded(eventList);
            }
        } catch (Exception e) {
            MRGSLog.vp("MRGSTracker trackUserProfile, failed: " + e);
        }
    }

}
