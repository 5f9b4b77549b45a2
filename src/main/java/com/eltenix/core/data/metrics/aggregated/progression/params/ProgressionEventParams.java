/*
 * Holds the key-value parameters of a progression event. It can merge another set into them and
 * wraps them under "params" for sending.
 */
package com.eltenix.core.data.metrics.aggregated.progression.params;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parameters of a progression event; a finishing event's parameters are merged in, replacing
 * those of the same key.
 */
public class ProgressionEventParams implements Serializable {
    private static final long serialVersionUID = 1L;

    private final HashMap<String, Object> params = new HashMap<>();

    public void mergeParams(ProgressionEventParams other) {
        if (other != null) {
            // A null argument is ignored, and the other set's map is copied entry by entry, not
            // shared.
            params.putAll(other.params);
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // A JSONException is swallowed, so a failed put still returns the object, empty.
            json.put("params", new JSONObject(params));
        } catch (JSONException ignored) {
        }
        return json;
    }
}
