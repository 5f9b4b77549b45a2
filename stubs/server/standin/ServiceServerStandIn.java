package server.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the service SDK's server, which can't be had here: a small HTTP server on
 * 127.0.0.1 and a free port for one app id and secret. Point the SDK at it with the system
 * property "mrgs.server.url" set to {@link #getUrl()}. Every answer is computed from the request:
 * <ul>
 * <li>/main and /secure: the transfer manager's requests, the query's hash checked as
 * md5(GET&POST&secret); a wrong hash is answered 403. online, LogToServer and addMetric are
 * acknowledged; checkIntegration reports what is wrong in the settings sent; BankCheckReceipt
 * answers unpaid unless a test marked the purchase's order paid; getConfig answers the app's
 * config record.</li>
 * <li>/oauth/token: client credentials checked against the app's; a token with an expiry.</li>
 * <li>/v1/APP_ID/...: the REST events, with a bearer token; each JSON array kept by endpoint;
 * an unknown app is answered 404, a stale or revoked token 401.</li>
 * </ul>
 */
public final class ServiceServerStandIn {

    /** One request accepted on /main or /secure: its action and fields. */
    public static final class Received {
        public final String action;
        public final Map<String, String> get;
        public final Map<String, String> post;

        Received(String action, Map<String, String> get, Map<String, String> post) {
            this.action = action;
            this.get = get;
            this.post = post;
        }

        @Override
        public String toString() {
            return action + " GET" + get + " POST" + post;
        }
    }

    private static final Set<String> PLATFORMS = Set.of("Amazon", "Android", "Huawei", "Samsung", "FacebookCloud");

    private final String appId;
    private final String secret;
    private final HttpServer server;
    public final List<Received> received = new CopyOnWriteArrayList<>();
    /** REST bodies by endpoint path (after the app id), in the order they came. */
    public final Map<String, List<JSONArray>> events = new LinkedHashMap<>();
    /** The app's config record, answered to getConfig. */
    public final JSONObject config = new JSONObject();
    /** MyTracker app ids the app has. */
    public final Set<String> myTrackerAppIds = new HashSet<>();
    /** Seconds a token lives. */
    public volatile int tokenLifetime = 3600;
    /** The next this many requests on /main and /v1 are answered 500, as a server that is down. */
    public volatile int failNext;
    /** REST requests answered 400, as their body was not a JSON array. */
    public volatile int badRequests;
    private final Set<String> paidOrders = new HashSet<>();
    private final Set<String> checkedOrders = new HashSet<>();
    private final Set<String> payingUsers = new HashSet<>();
    private final Map<String, Long> tokens = new HashMap<>();

    public ServiceServerStandIn(String appId, String secret) throws IOException {
        this.appId = appId;
        this.secret = secret;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/main", this::handleMain);
        server.createContext("/secure", this::handleMain);
        server.createContext("/oauth/token", this::handleToken);
        server.createContext("/v1/", this::handleEvents);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A test's own call: the purchase with this order id is paid. */
    public synchronized void markPaid(String orderId) {
        paidOrders.add(orderId);
    }

    /** A test's own call: every token given so far is revoked. */
    public void revokeTokens() {
        synchronized (tokens) {
            tokens.clear();
        }
    }

    public List<Received> received(String action) {
        List<Received> result = new ArrayList<>();
        for (Received request : received) {
            if (request.action.equals(action)) {
                result.add(request);
            }
        }
        return result;
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> values = new LinkedHashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                values.put(URLDecoder.decode(keyValue[0], "UTF-8"),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
            }
        }
        return values;
    }

    /** The value of the multipart part with this name, or null. */
    private static String multipartValue(HttpExchange exchange, String body, String name) {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            return null;
        }
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        for (String part : body.split(boundary)) {
            String header = "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n";
            int start = part.indexOf(header);
            if (start >= 0) {
                String value = part.substring(start + header.length());
                return value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value;
            }
        }
        return null;
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private synchronized boolean failing() {
        if (failNext > 0) {
            failNext--;
            return true;
        }
        return false;
    }

    private void handleMain(HttpExchange exchange) throws IOException {
        try {
            String query = exchange.getRequestURI().getRawQuery();
            int hashAt = query == null ? -1 : query.lastIndexOf("&hash=");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String postString = multipartValue(exchange, body, "POST");
            if (hashAt < 0 || postString == null) {
                answer(exchange, 400, "{\"errorText\":\"no hash or POST\"}");
                return;
            }
            String getString = query.substring(0, hashAt);
            if (!query.substring(hashAt + 6).equals(md5(getString + "&" + postString + "&" + secret))) {
                answer(exchange, 403, "{\"errorText\":\"wrong hash\"}");
                return;
            }
            if (failing()) {
                answer(exchange, 500, "{\"errorText\":\"server down\"}");
                return;
            }
            Map<String, String> get = parseQuery(getString);
            Map<String, String> post = parseQuery(postString);
            String action = get.get("action");
            if (!appId.equals(get.get("appId"))) {
                answer(exchange, 200, new JSONObject().put("action", action).put("errorText", "unknown app").toString());
                return;
            }
            received.add(new Received(action, get, post));
            JSONObject reply = new JSONObject().put("action", action);
            if ("checkIntegration".equals(action)) {
                reply.put("response", checkIntegration(post));
            } else if ("BankCheckReceipt".equals(action)) {
                checkPurchase(post, reply);
            } else if ("getConfig".equals(action)) {
                reply.put("response", config);
            } else {
                reply.put("status", 0);
            }
            answer(exchange, 200, reply.toString());
        } catch (Exception e) {
            answer(exchange, 400, "{\"errorText\":\"" + e + "\"}");
        }
    }

    private JSONObject checkIntegration(Map<String, String> post) throws Exception {
        JSONObject response = new JSONObject();
        String trackerId = post.getOrDefault("mytracker_app_id", "");
        response.put("empty_mytracker_app_id", trackerId.isEmpty() ? 1 : 0);
        response.put("ivalid_mytracker_app_id", !trackerId.isEmpty() && !myTrackerAppIds.contains(trackerId) ? 1 : 0);
        response.put("ivalid_platform", PLATFORMS.contains(post.get("platform")) ? 0 : 1);
        response.put("empty_payments_secret", "1".equals(post.get("is_using_mrgs_bank")) ? 1 : 0);
        response.put("empty_notifications_certificate", "1".equals(post.get("is_using_mrgs_notifications")) ? 1 : 0);
        return response;
    }

    /** Unpaid: an error text. Paid: the fields the purchase's listeners read. */
    private synchronized void checkPurchase(Map<String, String> post, JSONObject reply) throws Exception {
        String orderId = new JSONObject(post.get("purchaseData")).optString("orderId");
        if (!paidOrders.contains(orderId)) {
            reply.put("errorText", "purchase " + orderId + " is not paid");
            return;
        }
        String userId = post.getOrDefault("userId", post.get("openUDID"));
        JSONObject sku = new JSONObject(post.get("skuDetails"));
        reply.put("status", 1);
        reply.put("isFirstClientValidation", checkedOrders.add(orderId));
        reply.put("paymentAmount", sku.optLong("price_amount_micros") / 1000000.0);
        reply.put("firstPaymentUser", payingUsers.add(userId) ? 1 : 0);
    }

    private void handleToken(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> form = parseQuery(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!appId.equals(form.get("client_id")) || !secret.equals(form.get("client_secret"))
                    || !"client_credentials".equals(form.get("grant_type"))) {
                answer(exchange, 401, "{\"error\":\"invalid_client\"}");
                return;
            }
            String token = UUID.randomUUID().toString();
            long expire = System.currentTimeMillis() / 1000 + tokenLifetime;
            synchronized (tokens) {
                tokens.put(token, expire);
            }
            answer(exchange, 200, new JSONObject().put("access_token", token).put("expires_in", tokenLifetime)
                    .put("access_token_expire", expire).put("token_type", "bearer").put("scope", "events").toString());
        } catch (Exception e) {
            answer(exchange, 400, "{\"error\":\"" + e + "\"}");
        }
    }

    private void handleEvents(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getPath().split("/", 4);
            if (path.length < 4 || !appId.equals(path[2])) {
                answer(exchange, 404, "unknown app");
                return;
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            Long expire;
            synchronized (tokens) {
                expire = authorization == null ? null : tokens.get(authorization.replace("Bearer ", ""));
            }
            if (expire == null || expire < System.currentTimeMillis() / 1000) {
                answer(exchange, 401, "stale token");
                return;
            }
            if (failing()) {
                answer(exchange, 500, "server down");
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONArray array;
            try {
                array = body.isEmpty() ? new JSONArray() : new JSONArray(body);
            } catch (Exception e) {
                badRequests++;
                answer(exchange, 400, "not a JSON array");
                return;
            }
            synchronized (events) {
                events.computeIfAbsent(path[3], key -> new ArrayList<>()).add(array);
            }
            answer(exchange, 200, "{}");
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
