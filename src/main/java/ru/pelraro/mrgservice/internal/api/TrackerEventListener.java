/*
 * Callback contract for tracker events grouped by tracker id, for stored metric events, and for a
 * flush signal.
 */
package ru.pelraro.mrgservice.internal.api;

import java.util.List;

import ru.pelraro.mrgservice.metrics.MetricEvent;
import ru.pelraro.mrgservice.tracker.MRGSTrackerEvent;

public interface TrackerEventListener {
    void onTrackerEvents(String trackerId, List<MRGSTrackerEvent> events);
    void onStoredEvents(List<MetricEvent> events);
    void onFlush();
}
