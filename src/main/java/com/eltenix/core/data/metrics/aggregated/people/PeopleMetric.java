/*
 * Collects person-attribute records for the "People" metric (short code "pl"), merges records from
 * child metrics, and serializes them to JSON. Each metric starts with one record built from the
 * constructor map. merge then does one of three things for each child record: it folds the child's
 * data into the current last record, appends the child after a last record that has no data, or
 * resets the list when the child record itself has no data. addField stamps an extra on every held
 * record, and toJson writes each record's data, timestamp and extras into an "entries" array.
 */
package com.eltenix.core.data.metrics.aggregated.people;

import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.utils.encoding.EncodingValidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PeopleMetric extends AggregatedMetric<PeopleMetric> {
    /**
     * Never empty: the constructor adds one record, and the reset branch of merge re-adds the
     * child record right after clearing, so merge can always read the last element; as a
     * copy-on-write list, its iterators work on snapshots while records are added or cleared.
     */
    private CopyOnWriteArrayList<PeopleRecord> entries = new CopyOnWriteArrayList<>();

    public PeopleMetric(HashMap<String, Object> dt) {
        super("People", "pl");
        this.entries.add(new PeopleRecord(dt));
    }

    @Override
    public JSONObject toJson() {
        Object dataValue;
        JSONObject result = new JSONObject();
        try {
            JSONArray jsonEntries = new JSONArray();
            Iterator<PeopleRecord> it = this.entries.iterator();
            while (it.hasNext()) {
                PeopleRecord entr = it.next();
                JSONObject entrJson = new JSONObject();
                // A record whose data was cleared is written as JSON null under "data", not as an
                // empty object.
                if (entr.getData() == null) {
                    dataValue = JSONObject.NULL;
                } else {
                    HashMap<String, Object> _data = entr.getData();
                    // Values are copied into a fresh map, so marker replacement and list copying
                    // leave the record's own data unchanged.
                    HashMap<String, Object> data = new HashMap<>();
                    Iterator<Map.Entry<String, Object>> iter2 = _data.entrySet().iterator();
                    while (iter2.hasNext()) {
                        Map.Entry<String, Object> item = iter2.next();
                        String key = item.getKey();
                        EncodingValidator.validate(key, "UTF-8");
                        // A value equal to this marker string is turned into JSON null, so a key
                        // can be sent with an explicit null.
                        if (item.getValue().equals("[eltenix_null]")) {
                            data.put(key, JSONObject.NULL);
                        } else if (item.getValue() instanceof String) {
                            String value = (String) item.getValue();
                            EncodingValidator.validate(value, "UTF-8");
                            data.put(key, value);
                        } else if (item.getValue() instanceof Collection) {
                            // Collection elements are copied into a new ArrayList as they are;
                            // only String elements go through the encoding check.
                            Collection<Object> values = (Collection) item.getValue();
                            ArrayList<Object> list = new ArrayList<>();
                            Iterator<Object> it2 = values.iterator();
                            while (it2.hasNext()) {
                                Object obj = it2.next();
                                if (obj instanceof String) {
                                    EncodingValidator.validate((String) obj, "UTF-8");
                                }
                                list.add(obj);
                            }
                            data.put(key, list);
                        } else {
                            data.put(key, item.getValue());
                        }
                    }
                    dataValue = new JSONObject(data);
                }
                entrJson.put("data", dataValue);
                entrJson.put("timestamp", entr.getTimestamp());
                appendExtras(entrJson, entr.getExtras());
                jsonEntries.put(entrJson);
            }
            result.put("entries", jsonEntries);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void addField(String key, Object value) {
        // The same key and value go into the extras of every record currently held, overwriting
        // any earlier value for that key.
        Iterator<PeopleRecord> it = this.entries.iterator();
        while (it.hasNext()) {
            PeopleRecord entr = it.next();
            entr.putExtra(key, value);
        }
    }

    @Override
    public int getEntriesCount() {
        return this.entries.size();
    }

    @Override
    public boolean merge(PeopleMetric child) {
        if (child != null) {
            Iterator<PeopleRecord> it = child.entries.iterator();
            while (it.hasNext()) {
                PeopleRecord entrChild = it.next();
                // Read before the branch, so each child record is compared with whatever is last
                // at that moment; e.g. after a reset the last record is the cheater copy, whose
                // non-null data map then takes in the next child's data.
                PeopleRecord entrActive = this.entries.get(this.entries.size() - 1);
                if (entrChild.getData() == null) {
                    // A record without data resets the entries, keeping only the cheater flag
                    PeopleRecord cheaterData = null;
                    // The loop overwrites cheaterData on each pass, so only the last record
                    // counts; if that record has no data the result is null and no cheater record
                    // is added, even when an earlier record had one.
                    Iterator<PeopleRecord> it2 = this.entries.iterator();
                    while (it2.hasNext()) {
                        PeopleRecord rec = it2.next();
                        cheaterData = rec.copyCheaterData();
                    }
                    this.entries.clear();
                    this.entries.add(entrChild);
                    if (cheaterData != null) {
                        this.entries.add(cheaterData);
                    }
                } else if (entrActive.getData() == null) {
                    this.entries.add(entrChild);
                } else {
                    entrActive.mergeData(entrChild.getData());
                }
            }
            // Any non-null child gives true; a null child changes nothing and gives false.
            return true;
        }
        return false;
    }
}
