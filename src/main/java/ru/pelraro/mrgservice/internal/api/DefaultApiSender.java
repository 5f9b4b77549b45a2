/*
 * Turns batches of tracker and metric events into JSON array bodies and posts them through
 * RequestQueue; urlProvider and appKey choose the endpoint for each batch. Both event callbacks
 * follow one pattern: serialize each event, log and skip those that fail, and enqueue a persistent
 * POST only when at least one event survived. The flush callback instead runs a request with an
 * empty body through RequestQueue.execute.
 */
package ru.pelraro.mrgservice.internal.api;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.internal.RequestQueue;
import ru.pelraro.mrgservice.internal.UrlProvider;
import ru.pelraro.mrgservice.metrics.MetricEvent;
import ru.pelraro.mrgservice.tracker.MRGSTrackerEvent;

public class DefaultApiSender implements TrackerEventListener {


    final String appKey;
    final UrlProvider urlProvider;

    public DefaultApiSender(String appKey, UrlProvider urlProvider) {
        this.appKey = appKey;
        this.urlProvider = urlProvider;
    }

    @Override
    public void onTrackerEvents(String trackerId, List<MRGSTrackerEvent> trackerEvents) {
        JSONArray logs = new JSONArray();
        // An event whose toJson throws is logged and left out, and the rest of the batch is still
        // sent.
        for (MRGSTrackerEvent event : trackerEvents) {
            try {
                logs.put(event.toJson());
            } catch (JSONException e) {
                MRGSLog.error("MRGServiceApi#cusomLogs, exception: " + e);
            }
        }
        // An empty list, or one in which every event failed to serialize, sends nothing and only
        // logs.
        if (logs.length() > 0) {
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(urlProvider.getCustomLogsUrl(appKey, trackerId));
            requestBuilder.post(Request.RequestBody.createFromString(MediaType.APPLICATION_JSON, logs.toString()));
            requestBuilder.persistent(true);
            RequestQueue.enqueue(requestBuilder.build());
        } else {
            MRGSLog.error("MRGServiceApi#customLogs, wasn't sent, because events size is 0: ");
        }
    }

    @Override
    public void onStoredEvents(List<MetricEvent> storedEvents) {
        JSONArray logs = new JSONArray();
        for (MetricEvent event : storedEvents) {
            try {
                logs.put(event.toJson());
            } catch (JSONException e) {
                MRGSLog.error("MRGServiceApi#metrics, exception: " + e);
            }
        }
        if (logs.length() > 0) {
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(urlProvider.getMetricsUrl(appKey));
            requestBuilder.post(Request.RequestBody.createFromString(MediaType.APPLICATION_JSON, logs.toString()));
            requestBuilder.persistent(true);
            RequestQueue.enqueue(requestBuilder.build());
        } else {
            MRGSLog.error("MRGServiceApi#metrics, wasn't sent, because events size is 0: ");
        }
    }

    @Override
    public void onFlush() {
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(urlProvider.getFlushUrl(appKey));
        // Unlike the event batches, this request has no body, is not marked persistent, and goes
        // through execute rather than enqueue.
        requestBuilder.emptyBody();
        RequestQueue.execute(requestBuilder.build());
    }
}
