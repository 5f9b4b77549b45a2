/*
 * Runs REST requests one at a time on a background thread through an ApiConfig with retry and auth
 * interceptors. pending mirrors the persistent requests in RequestCache: enqueue adds and saves
 * before scheduling, call removes and saves once the server gives a final code, and start reloads
 * the cache and schedules its contents. Tracker and metric batches skip the queue and go straight
 * to DefaultApiSender. start must run before enqueue, execute or getInstance are used, since they
 * read the instance field directly.
 */
package ru.pelraro.mrgservice.internal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.internal.api.ApiConfig;
import ru.pelraro.mrgservice.internal.api.DefaultApiSender;
import ru.pelraro.mrgservice.internal.api.Request;
import ru.pelraro.mrgservice.internal.api.RequestCache;
import ru.pelraro.mrgservice.internal.api.Response;
import ru.pelraro.mrgservice.internal.api.RetryInterceptor;
import ru.pelraro.mrgservice.internal.api.TrackerEventListener;
import ru.pelraro.mrgservice.internal.auth.AuthInterceptor;
import ru.pelraro.mrgservice.internal.auth.OAuthTokenProvider;
import ru.pelraro.mrgservice.metrics.MetricEvent;
import ru.pelraro.mrgservice.tracker.MRGSTrackerEvent;

/**
 * Sends the REST requests one at a time on its own thread, with retries and an OAuth token. A
 * persistent request is kept in the RequestCache until the server has answered it (200, 400 or
 * 404), so one still pending at shutdown is sent after the next start.
 */
public final class RequestQueue {
    /**
     * Volatile because getInstance reads it without the class lock.
     */
    private static volatile RequestQueue instance;

    private final ApiConfig api;
    private final TrackerEventListener sender;
    private final RequestCache cache = new RequestCache();
    /**
     * Guarded by its own monitor; holds the persistent requests not yet finally answered.
     */
    private final List<Request> pending = new ArrayList<>();
    /**
     * A single thread, so requests run in submission order, one at a time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private RequestQueue(String appId, String appSecret, UrlProvider urls) {
        api = new ApiConfig.Builder()
                .addInterceptor(new RetryInterceptor())
                .addInterceptor(new AuthInterceptor(new OAuthTokenProvider(appId, appSecret, urls)))
                .build();
        sender = new DefaultApiSender(appId, urls);
    }

    /** Made by the start; the requests kept from the last run are sent again. */
    static synchronized void start(String appId, String appSecret, UrlProvider urls) {
        // Later calls are ignored, so the first credentials stay for the life of the process.
        if (instance == null) {
            instance = new RequestQueue(appId, appSecret, urls);
            synchronized (instance.pending) {
                // Requests kept by the last run go back into pending before anything new is
                // enqueued, and then all are scheduled.
                instance.pending.addAll(instance.cache.loadRequests());
            }
            instance.sendRequests();
        }
    }

    public static RequestQueue getInstance() {
        return instance;
    }

    public static void enqueue(Request request) {
        RequestQueue queue = getInstance();
        // A persistent request is saved before its call is scheduled, so it stays cached until it
        // is answered. A non-persistent one exists only in the executor's queue.
        if (request.isPersistent()) {
            synchronized (queue.pending) {
                queue.pending.add(request);
                queue.save();
            }
        }
        queue.executor.execute(() -> queue.call(request));
    }

    /**
     * Runs once with no caching; the request does not enter pending even if it is marked
     * persistent.
     */
    public static void execute(Request request) {
        RequestQueue queue = getInstance();
        queue.executor.execute(() -> queue.call(request));
    }

    /** Sends every kept request again. */
    public void sendRequests() {
        List<Request> kept;
        // Works on a copy, so calls finishing on the executor can change pending in the meantime.
        synchronized (pending) {
            kept = new ArrayList<>(pending);
        }
        for (Request request : kept) {
            executor.execute(() -> call(request));
        }
    }

    public void send(String endpoint, List<MRGSTrackerEvent> events) {
        sender.onTrackerEvents(endpoint, events);
    }

    public void sendMetrics(List<MetricEvent> events) {
        sender.onStoredEvents(events);
    }

    private void call(Request request) {
        try {
            Response response = api.newCall(request).execute();
            int code = response.getCode();
            // 200, 400 and 404 count as final and drop the request from the cache. Any other code,
            // or an IOException, keeps it for the next sendRequests or start.
            if (code == 200 || code == 400 || code == 404) {
                synchronized (pending) {
                    // save runs only if the request was still pending, so answers to
                    // non-persistent requests never rewrite the cache.
                    if (pending.remove(request)) {
                        save();
                    }
                }
            }
            MRGSLog.d("RequestQueue " + request.getUrl() + ": " + code);
        } catch (IOException e) {
            MRGSLog.error("RequestQueue " + request.getUrl() + " failed: " + e.getMessage());
        }
    }

    /**
     * Every caller holds the pending lock, so the list is never changed while it is being written.
     */
    private void save() {
        try {
            cache.saveRequests(pending);
        } catch (IOException e) {
            MRGSLog.error("RequestQueue couldn't keep its requests", e);
        }
    }
}
