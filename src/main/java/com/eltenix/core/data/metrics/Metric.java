/*
 * Base of every metric. A subclass passes its name and code to the constructor and adds fields
 * with putValue. toJson turns the whole value map into the payload. AggregatedMetric builds on
 * this class for metrics that merge.
 */
package com.eltenix.core.data.metrics;

import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * A metric with a display name and a short code (for example "Device Info" and "di"); a simple
 * metric is sent as its values and the time it was made, in seconds.
 */
public abstract class Metric implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String code;
    /**
     * Keyed by field name. A later putValue with the same key replaces the earlier value, and that
     * includes "timestamp".
     */
    private final HashMap<String, Object> values = new HashMap<>();

    public Metric(String name, String code) {
        this.name = name;
        this.code = code;
        // Set before any subclass field, so every payload carries "timestamp" unless a subclass
        // overwrites that key.
        values.put("timestamp", DeviceUtils.getCurrentTimeSeconds());
    }

    public void putValue(String key, Object value) {
        values.put(key, value);
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    /**
     * Subclasses may override this, and the base answer is false.
     */
    public boolean isImmediate() {
        return false;
    }

    public JSONObject toJson() {
        // A new JSONObject is built on each call, so fields added later show up in the next
        // payload.
        return new JSONObject(values);
    }
}
