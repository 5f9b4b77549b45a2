/*
 * Helpers for the tracker package. They shape endpoint paths, measure an event's byte size, read
 * typed values from parameter maps, and write into those maps while skipping nulls, including bulk
 * copies from a JSON string or another map. MRGSTrackerUserProfile relies on the read, write and
 * JSON helpers.
 */
package ru.pelraro.mrgservice.tracker;

import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.utils.StringUtils;

class TrackerUtils {

    /**
     * Adds slashes by checking the original string. "events" becomes "/events/", "/events" becomes
     * "/events/", and "/" stays "/". An empty input is returned unchanged.
     */
    public static String normalizeEndpoint(final String endpoint) {
        if (StringUtils.isEmpty(endpoint)) return endpoint;
        String result = endpoint;
        if (!endpoint.startsWith("/")) {
            result = "/" + result;
        }
        if (!endpoint.endsWith("/")) {
            result += "/";
        }
        return result;
    }

    /**
     * Counts the bytes of the event's JSON text in UTF-8, so a character like "é" adds two bytes.
     * Throws if the event cannot be serialised.
     */
    public static int getEventSize(final MRGSTrackerEvent event) throws JSONException {
        Charset utf8 = Charset.forName("utf-8");
        return event.toJson().toString().getBytes(utf8).length;
    }

    @Nullable
    public static Float getFloat(Map<String, Object> params, String key) {
        try {
            // The cast fails only for values that are not Floats. A missing key or a null mapping
            // returns null without an exception.
            return (Float) params.get(key);
        } catch (ClassCastException e) {
            return null;
        }
    }

    @Nullable
    public static Integer getInteger(Map<String, Object> params, String key) {
        try {
            return (Integer) params.get(key);
        } catch (ClassCastException e) {
            return null;
        }
    }

    @Nullable
    public static String getString(Map<String, Object> params, String key) {
        try {
            return (String) params.get(key);
        } catch (ClassCastException e) {
            return null;
        }
    }

    /**
     * A null key or null value is silently skipped, so this never removes or blanks an existing
     * entry.
     */
    public static void putIfNotNull(Map<String, Object> params, String key, Object value) {
        if (key != null && value != null) {
            params.put(key, value);
        }
    }

    public static void putParamsFromJson(Map<String, Object> params, String json) {
        if (StringUtils.isEmpty(json)) {
            return;
        }
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            MRGSLog.error("MRGSTracker optParams, failed: " + e);
        }

        // jsonObject is null here only when parsing failed. The error is already logged, and the
        // map is left untouched.
        if (jsonObject == null) {
            return;
        }

        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            try {
                // A key whose value cannot be read is logged and skipped, and the loop continues
                // with the rest. Keys already in the map are overwritten by JSON keys of the same
                // name.
                Object value = jsonObject.get(key);
                TrackerUtils.putIfNotNull(params, key, value);
            } catch (JSONException e) {
                MRGSLog.error("MRGSTracker optParams, skip key: " + key + " cause: " + e);
            }
        }
    }

    public static void putAll(Map<String, Object> params, Map<String, Object> otherParams) {
        // A null or empty source does nothing. Otherwise each non-null entry is copied, replacing
        // keys with the same name.
        if (otherParams == null || otherParams.isEmpty()) {
            return;
        }
        for (Map.Entry<String, Object> entry : otherParams.entrySet()) {
            TrackerUtils.putIfNotNull(params, entry.getKey(), entry.getValue());
        }
    }

}
