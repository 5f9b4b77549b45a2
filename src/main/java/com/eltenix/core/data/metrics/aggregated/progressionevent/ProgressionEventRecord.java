/*
 * Tracks one progression event through its Opened, Closing and Closed states, together with its
 * params, an extras map, and start and end times taken from DeviceUtils.getCurrentTimeSeconds.
 * When finish receives a Closing record, it closes this one, merges the finisher's params and
 * stamps the end time. copyFrom replaces an open record's state, params and start time with
 * another record's. toJson adds a computed duration when the params carry none.
 */
package com.eltenix.core.data.metrics.aggregated.progressionevent;

import com.eltenix.core.data.metrics.aggregated.progression.params.ProgressionEventParams;
import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONObject;

public class ProgressionEventRecord implements Serializable, Cloneable {
    private static final long serialVersionUID = 1;
    private EventState eventState;
    private HashMap<String, Object> extras;
    private ProgressionEventParams params;
    /**
     * Stays 0 until finish runs.
     */
    private long timestampEnd;
    private long timestampStart;

    public ProgressionEventRecord(ProgressionEventParams params2, EventState eventState2) {
        this.eventState = eventState2;
        this.params = params2;
        this.timestampStart = DeviceUtils.getCurrentTimeSeconds();
    }

    public HashMap<String, Object> getExtras() {
        if (this.extras == null) {
            this.extras = new HashMap<>();
        }
        return this.extras;
    }

    public void finish(ProgressionEventRecord finisher) {
        this.eventState = EventState.Closed;
        // The finisher's params are merged into this record's own params object; the finisher's
        // state and timestamps are not used.
        this.params.mergeParams(finisher.params);
        this.timestampEnd = DeviceUtils.getCurrentTimeSeconds();
    }

    public void putExtra(String key, Object value) {
        if (this.extras == null) {
            this.extras = new HashMap<>();
        }
        this.extras.put(key, value);
    }

    public EventState getState() {
        return this.eventState;
    }

    public void copyFrom(ProgressionEventRecord copyFrom) {
        this.eventState = copyFrom.eventState;
        // The params object is shared with the source record, not copied; extras and timestampEnd
        // are left as they were.
        this.params = copyFrom.params;
        this.timestampStart = copyFrom.timestampStart;
    }

    public long getTimestampStart() {
        return this.timestampStart;
    }

    public boolean isClosed() {
        return this.eventState == EventState.Closed;
    }

    // Fills in the duration when the params do not carry one
    public JSONObject toJson() {
        JSONObject json = this.params.toJson();
        // Example: start 100 and end 160 give 60; an unfinished record still has end 0, so dur is
        // negative and no duration is added.
        long dur = this.timestampEnd - this.timestampStart;
        JSONObject pJson = json.optJSONObject("params");
        if (pJson.optLong("duration", 0) == 0 && dur > 0) {
            try {
                pJson.put("duration", dur);
            } catch (Exception e) {
            }
        }
        return json;
    }

    @Override
    public String toString() {
        return "ProgressionEventRecord{eventState=" + this.eventState + ", params=" + this.params + ", timestampStart=" + this.timestampStart + ", timestampEnd=" + this.timestampEnd + '}';
    }
}
