/*
 * One event occurrence. Its time in seconds is fixed when the entry is created. It serializes to
 * JSON with a timestamp, a "custom" flag when set, and its parameters flattened into a single
 * "params" object.
 */
package com.eltenix.core.data.metrics.aggregated.events;

import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One occurrence of a custom event: its time, its parameters and the fields added to it.
 */
public final class EventEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    private final CustomEventParams params;
    private final boolean isCustom;
    /**
     * Set at construction, so the entry records when it was made, not when it is sent.
     */
    private final long timestamp = DeviceUtils.getCurrentTimeSeconds();
    private final HashMap<String, Object> extras = new HashMap<>();

    public EventEntry(CustomEventParams params, boolean isCustom) {
        this.params = params;
        this.isCustom = isCustom;
    }

    public void putField(String key, Object value) {
        extras.put(key, value);
    }

    /**
     * Returns the live map, so callers can change fields in place. toJson does not write these
     * fields.
     */
    public HashMap<String, Object> getExtras() {
        return extras;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("timestamp", timestamp);
        // The flag is written only when true, so a plain event has no "custom" key at all.
        if (isCustom) {
            json.put("custom", true);
        }
        if (params != null) {
            // Numbers go in first, then longs, then strings. A key present in several maps keeps
            // the last one: key "a" as number 1 and string "x" is sent as "x".
            HashMap<String, Object> values = new HashMap<>(params.getNumbers());
            values.putAll(params.getLongs());
            values.putAll(params.getStrings());
            json.put("params", new JSONObject(values));
        }
        return json;
    }
}
