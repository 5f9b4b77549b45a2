/*
 * Base for metrics that gather many entries under one code. A subclass decides how to merge
 * another instance of its own type and reports how many entries it holds. appendExtras copies an
 * entry's extra fields into that entry's JSON.
 */
package com.eltenix.core.data.metrics.aggregated;

import com.eltenix.core.data.metrics.Metric;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A metric whose later instances of the same code merge into the first one; it is sent as its
 * "entries" array.
 */
public abstract class AggregatedMetric<T extends AggregatedMetric<T>> extends Metric {
    private static final long serialVersionUID = 1L;

    public AggregatedMetric(String name, String code) {
        super(name, code);
    }

    /**
     * The self-referencing bound on T means merge accepts only the subclass's own type.
     */
    public abstract boolean merge(T metric);

    public abstract int getEntriesCount();

    public void addField(String key, Object value) {
        putValue(key, value);
    }

    protected void appendExtras(JSONObject json, HashMap<String, Object> extras) throws JSONException {
        for (Map.Entry<String, Object> extra : extras.entrySet()) {
            // wrap turns collections, maps and arrays into JSON values. A value it cannot convert
            // comes back as null, and putting null removes that key.
            json.put(extra.getKey(), JSONObject.wrap(extra.getValue()));
        }
    }
}
