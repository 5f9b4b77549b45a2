package com.eltenix.server;

import com.eltenix.core.network.RequestSigner;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

/**
 * Stand-in for the metrics SDK's balancer and worker servers, which can't be had here: a small
 * HTTP server on 127.0.0.1 and a free port for one app key and secret. Point the SDK at it with
 * the system property "eltenix.balancer.url" set to {@link #getBalancerUrl()}. It checks each
 * request's signature with RequestSigner's rule, answers the balancer with this server as the
 * worker and its own limits, and keeps every storage the worker receives.
 */
public final class MetricsServerStandIn {

    /** One storage received by the worker: the ids it was sent under and its JSON. */
    public static final class Received {
        public final String uid;
        public final String prev;
        public final JSONObject storage;

        Received(String uid, String prev, JSONObject storage) {
            this.uid = uid;
            this.prev = prev;
            this.storage = storage;
        }

        @Override
        public String toString() {
            return "uid=" + uid + " prev=" + prev + " storage=" + storage;
        }
    }

    private final String appKey;
    private final String secret;
    private final HttpServer server;
    public final List<Received> received = new CopyOnWriteArrayList<>();
    public volatile int countForRequest = 10;
    public volatile int timeForRequest = 120;
    public volatile int eventParamsCount = 10;
    public volatile String configVersion = "1";
    /** While true the worker answers 500, as a worker that is down, and counts what it refused. */
    public volatile boolean workerFails;
    public final AtomicInteger refused = new AtomicInteger();

    public MetricsServerStandIn(String appKey, String secret) throws IOException {
        this.appKey = appKey;
        this.secret = secret;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/web", exchange -> handle(exchange, true));
        server.createContext("/core", exchange -> handle(exchange, false));
        server.start();
    }

    public String getBalancerUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/web";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange, boolean balancer) throws IOException {
        try {
            TreeMap<String, Object> params = new TreeMap<>();
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                params.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
            }
            String signature = (String) params.remove("s");
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (body.length > 0) {
                body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
            }
            if (!appKey.equals(params.get("id"))) {
                answer(exchange, 404, "unknown app key");
            } else if (signature == null || !signature.equals(RequestSigner.sign(params, body.length > 0 ? body : null, secret))) {
                answer(exchange, 403, "bad signature");
            } else if (balancer) {
                JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
                JSONObject config = new JSONObject();
                // 0 tells the SDK to keep the config it holds, 1 to take this one.
                config.put("result", configVersion.equals(request.optString("configVersion")) ? 0 : 1);
                config.put("worker", "http://127.0.0.1:" + server.getAddress().getPort());
                config.put("timeForRequest", timeForRequest);
                config.put("countForRequest", countForRequest);
                config.put("eventParamsCount", eventParamsCount);
                config.put("configVersion", configVersion);
                answer(exchange, 200, config.toString());
            } else if (workerFails) {
                refused.incrementAndGet();
                answer(exchange, 500, "worker down");
            } else {
                received.add(new Received((String) params.get("uid"), (String) params.get("prev"),
                        new JSONObject(new String(body, StandardCharsets.UTF_8))));
                answer(exchange, 200, "ok");
            }
        } catch (Exception e) {
            answer(exchange, 400, String.valueOf(e));
        }
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
