/*
 * Converts a Request into the map {"params": {"GET": ..., "POST": ...}}. GET holds an "action"
 * entry derived from the URL path plus the raw query pairs. POST holds the JSON body: a JSON
 * object is used as it is, and a JSON array is kept, under "metrics", only for the
 * event_metrics_add endpoint. Any other body gives an empty POST map.
 */
package ru.pelraro.mrgservice.internal.support;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;

import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.internal.api.MediaType;
import ru.pelraro.mrgservice.internal.api.Request;
import ru.pelraro.mrgservice.utils.MRGSJson;
import ru.pelraro.mrgservice.utils.StreamUtils;
import ru.pelraro.mrgservice.utils.StringUtils;

public final class RequestParams {

    private static MRGSMap buildEventMap(String endpoint, MRGSList list) {
        if (!"event_metrics_add".equals(endpoint)) {
            return new MRGSMap();
        }
        return new MRGSMap("metrics", list);
    }

    private static MRGSMap readRequestBody(Request request) {
        Request.RequestBody body = request.getBody();

        if (body == null) {
            return new MRGSMap();
        }

        if (body.getContentType() != MediaType.APPLICATION_JSON) {
            return new MRGSMap();
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MRGSMap map = new MRGSMap();

        try {
            body.writeTo(out);
            String text = out.toString("utf-8");

            if (StringUtils.isEmpty(text)) {
                return new MRGSMap();
            }

            if (text.startsWith("{")) {
                map = MRGSJson.mapWithString(text);
            } else if (text.startsWith("[")) {
                MRGSList array = MRGSJson.listWithString(text);
                String endpoint = getEndpointPath(request.getUrl());
                map = buildEventMap(endpoint, array);
            }
        } catch (Exception exception) {
            StreamUtils.close(out);
        }
        return map;
    }

    static String getEndpointPath(URL url) {
        // The leading slash yields an empty first segment, so the three segments dropped are ""
        // and the next two. For example, "/a/b/event/metrics/add" becomes "event_metrics_add",
        // while a path with three or fewer segments, such as "/a/b", gives "". String.split also
        // drops trailing empty strings, so a trailing slash changes nothing.
        String[] pathSegments = url.getPath().split("/");
        if (pathSegments.length > 3) {
            String[] endpoint = Arrays.copyOfRange(pathSegments, 3, pathSegments.length);
            return StringUtils.join("_", endpoint);
        }
        return "";
    }

    private static Map<Object, Object> parseQuery(URL url) {
        Map<Object, Object> params = new MRGSMap();
        String query = url.getQuery();

        if (StringUtils.isNotEmpty(query)) {
            String[] pairs = query.split("&");
            for (String pair : pairs) {
                // URL.getQuery returns the raw query, so keys and values stay percent-encoded. For
                // "x=1=2" only "1" is kept as the value, and "x" or "x=" gives "".
                String[] keyValue = pair.split("=", -1);
                params.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
            }
        }
        return params;
    }

    public static MRGSMap buildParams(Request request) {
        Map<Object, Object> getParams = new MRGSMap();
        getParams.put("action", getEndpointPath(request.getUrl()));
        // Query pairs are added after "action", so a query key named "action" replaces the
        // endpoint value; for repeated keys, the last value wins.
        getParams.putAll(parseQuery(request.getUrl()));

        Map<Object, Object> allParams = new MRGSMap();
        allParams.put("GET", getParams);
        allParams.put("POST", readRequestBody(request));

        return new MRGSMap("params", allParams);
    }
}
