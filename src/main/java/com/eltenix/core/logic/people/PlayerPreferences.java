/*
 * Buffers one user's people fields until getPeopleMetric packs them into a single PeopleMetric and
 * empties the buffer, so each field is handed over once.
 */
package com.eltenix.core.logic.people;

import com.eltenix.core.data.metrics.aggregated.people.PeopleMetric;

import java.io.Serializable;
import java.util.HashMap;

/**
 * People data of one user not yet sent; getPeopleMetric hands it over once as a people metric.
 */
public class PlayerPreferences implements Serializable {
    private static final long serialVersionUID = 1L;

    private final HashMap<String, Object> pending = new HashMap<>();
    private boolean paying;

    public void put(String key, Object value) {
        // A repeated key overwrites the pending value, so only the latest value per key is sent.
        pending.put(key, value);
    }

    public boolean isPaying() {
        return paying;
    }

    public PeopleMetric getPeopleMetric() {
        if (pending.isEmpty()) {
            // Returns null rather than an empty metric, so callers must check for null.
            return null;
        }
        // The metric gets a copy of the map, so clearing pending afterwards does not empty it.
        PeopleMetric metric = new PeopleMetric(new HashMap<>(pending));
        pending.clear();
        return metric;
    }
}
