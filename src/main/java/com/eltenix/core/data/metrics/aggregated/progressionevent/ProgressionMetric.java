/*
 * Aggregates progression events ("Progression Event", short code "pe") as lists of records keyed
 * by event name. The constructor adds a record, and merge hands both maps to ProgressionMerger and
 * keeps the result as this metric's map. toJson and extractClosed both drain records: closed ones
 * are written out or moved away, keys left with no records are dropped, and open records stay for
 * later merges. getEntriesCount counts only closed records, matching what toJson would emit at
 * that moment.
 */
package com.eltenix.core.data.metrics.aggregated.progressionevent;

import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.data.metrics.aggregated.progression.params.ProgressionEventParams;
import com.eltenix.core.logic.SdkCore;
import com.eltenix.core.utils.encoding.EncodingValidator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgressionMetric extends AggregatedMetric<ProgressionMetric> {
    public static final long serialVersionUID = 1;
    private ConcurrentHashMap<String, CopyOnWriteArrayList<ProgressionEventRecord>> records;

    public ProgressionMetric() {
        // The no-argument form leaves the map empty and makes no SdkCore call; extractClosed uses
        // this form for its result.
        this(null, null, null);
    }

    public ProgressionMetric(String name, ProgressionEventParams params, EventState state) {
        super("Progression Event", "pe");
        this.records = new ConcurrentHashMap<>();
        // With null params nothing is stored and name and state are ignored; otherwise the single
        // record is tagged with the active user's session id as an extra.
        if (params != null) {
            ProgressionEventRecord entr = new ProgressionEventRecord(params, state);
            entr.putExtra("sessionId", SdkCore.getInstance().getUserData().getActiveUserData().getSessionId());
            CopyOnWriteArrayList<ProgressionEventRecord> arr = new CopyOnWriteArrayList<>();
            arr.add(entr);
            this.records.put(name, arr);
        }
    }

    // Writes closed records to the array and removes them from the list
    private void collectClosed(JSONArray jsonArray, String eventName, CopyOnWriteArrayList<ProgressionEventRecord> recordList) throws JSONException {
        ArrayList<ProgressionEventRecord> closedRecords = new ArrayList<>();
        Iterator<ProgressionEventRecord> it = recordList.iterator();
        while (it.hasNext()) {
            ProgressionEventRecord record = it.next();
            if (record.isClosed()) {
                JSONObject pr = record.toJson();
                // The event name is checked once per closed record, so only when at least one
                // record under it is closed.
                EncodingValidator.validate(eventName, "UTF-8");
                pr.put("id", eventName);
                pr.put("timestamp", record.getTimestampStart());
                appendExtras(pr, record.getExtras());
                jsonArray.put(pr);
                closedRecords.add(record);
            }
        }
        // Removal happens after the loop, and the list is copy-on-write, so the iteration above is
        // not disturbed.
        recordList.removeAll(closedRecords);
    }

    @Override
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            JSONArray entries = new JSONArray();
            Iterator<Map.Entry<String, CopyOnWriteArrayList<ProgressionEventRecord>>> iterator = this.records.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, CopyOnWriteArrayList<ProgressionEventRecord>> entry = iterator.next();
                CopyOnWriteArrayList<ProgressionEventRecord> recordList = entry.getValue();
                collectClosed(entries, entry.getKey(), recordList);
                // Keys that still hold open or closing records stay; empty keys are removed
                // through the map's iterator, which ConcurrentHashMap supports.
                if (recordList.size() == 0) {
                    iterator.remove();
                }
            }
            result.put("entries", entries);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public int getEntriesCount() {
        int count = 0;
        Iterator<CopyOnWriteArrayList<ProgressionEventRecord>> it = this.records.values().iterator();
        while (it.hasNext()) {
            Iterator<ProgressionEventRecord> it2 = it.next().iterator();
            while (it2.hasNext()) {
                if (it2.next().isClosed()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Only Opened records are removed; Closing and Closed records are kept, and keys emptied by
     * the removal are dropped.
     */
    public void removeOpened() {
        Iterator<Map.Entry<String, CopyOnWriteArrayList<ProgressionEventRecord>>> iterator = this.records.entrySet().iterator();
        while (iterator.hasNext()) {
            CopyOnWriteArrayList<ProgressionEventRecord> recordList = iterator.next().getValue();
            ArrayList<ProgressionEventRecord> opened = new ArrayList<>();
            for (ProgressionEventRecord record : recordList) {
                if (record.getState() == EventState.Opened) {
                    opened.add(record);
                }
            }
            recordList.removeAll(opened);
            if (recordList.size() == 0) {
                iterator.remove();
            }
        }
    }

    @Override
    public boolean merge(ProgressionMetric child) {
        // The merger changes this.records in place and returns the same map; after the call the
        // child's lists may be shared with this metric and may have lost consumed records.
        this.records = new ProgressionMerger(this.records, child.records).merge();
        return true;
    }

    // Moves closed records into a new metric; returns null when there are none
    public ProgressionMetric extractClosed() {
        ProgressionMetric flushed = new ProgressionMetric();
        try {
            Iterator<Map.Entry<String, CopyOnWriteArrayList<ProgressionEventRecord>>> iterator = this.records.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, CopyOnWriteArrayList<ProgressionEventRecord>> entry = iterator.next();
                CopyOnWriteArrayList<ProgressionEventRecord> recordList = entry.getValue();
                String eventName = entry.getKey();
                ArrayList<ProgressionEventRecord> closed = new ArrayList<>();
                for (ProgressionEventRecord record : recordList) {
                    if (record.isClosed()) {
                        // A key's target list is created on its first closed record, so keys
                        // without closed records never appear in the result.
                        if (flushed.records.get(eventName) == null) {
                            flushed.records.put(eventName, new CopyOnWriteArrayList<>());
                        }
                        flushed.records.get(eventName).add(record);
                        closed.add(record);
                    }
                }
                recordList.removeAll(closed);
                if (recordList.size() == 0) {
                    iterator.remove();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returning null instead of an empty metric tells the caller there was nothing to move.
        if (flushed.records.size() > 0) {
            return flushed;
        }
        return null;
    }

    public ArrayList<String> getOpenedKeys() {
        // A null map is replaced with an empty one, which gives an empty result.
        if (this.records == null) {
            this.records = new ConcurrentHashMap<>();
        }
        ArrayList<String> keys = new ArrayList<>();
        for (Map.Entry<String, CopyOnWriteArrayList<ProgressionEventRecord>> entry : this.records.entrySet()) {
            for (ProgressionEventRecord record : entry.getValue()) {
                if (record.getState() == EventState.Opened) {
                    keys.add(entry.getKey());
                    // Stops at the first Opened record, so each key appears at most once, in the
                    // map's iteration order.
                    break;
                }
            }
        }
        return keys;
    }
}
