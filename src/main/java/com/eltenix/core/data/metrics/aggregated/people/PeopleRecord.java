/*
 * Holds one map of person attributes with a creation timestamp and an extras map. Data from later
 * maps can be merged in or cleared, and copyCheaterData builds a new record that holds only the
 * "cheater" entry.
 */
package com.eltenix.core.data.metrics.aggregated.people;

import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;
import java.util.HashMap;

public class PeopleRecord implements Serializable {
    private static final long serialVersionUID = 0;
    private HashMap<String, Object> data;
    private HashMap<String, Object> extras;
    private long timestamp;

    public PeopleRecord(HashMap<String, Object> dt) {
        // The caller's map is kept by reference, so later changes to it, including putAll from
        // mergeData, are shared with the caller.
        this.data = dt;
        this.timestamp = DeviceUtils.getCurrentTimeSeconds();
        this.extras = new HashMap<>();
    }

    public HashMap<String, Object> getData() {
        return this.data;
    }

    public void putExtra(String key, Object value) {
        if (this.extras == null) {
            this.extras = new HashMap<>();
        }
        this.extras.put(key, value);
    }

    // A null map clears the data entirely; data merged after that starts a new map
    public void mergeData(HashMap<String, Object> newData) {
        if (newData == null) {
            this.data = null;
        } else if (this.data == null) {
            this.data = new HashMap<>(newData);
        } else {
            // Keys in newData replace existing ones; the creation timestamp is left unchanged.
            this.data.putAll(newData);
        }
    }

    /**
     * Like putExtra, creates the map when it is null and returns the live map, so callers may add
     * to it directly.
     */
    public HashMap<String, Object> getExtras() {
        if (this.extras == null) {
            this.extras = new HashMap<>();
        }
        return this.extras;
    }

    public PeopleRecord copyCheaterData() {
        if (this.data != null) {
            HashMap<String, Object> cheaterData = new HashMap<>();
            // Without a "cheater" key the copy still gets an empty, non-null map; the copy also
            // gets its own current timestamp, not this record's.
            if (this.data.get("cheater") != null) {
                cheaterData.put("cheater", this.data.get("cheater"));
            }
            return new PeopleRecord(cheaterData);
        }
        return null;
    }

    public long getTimestamp() {
        return this.timestamp;
    }
}
