/*
 * Merges an incoming map of progression event lists, keyed by event name, into the active map, and
 * returns the active map itself, changed in place. merge first runs clearOpened and then goes key
 * by key. A key already in the active map is combined through mergeEvents. A new key is taken only
 * if its list is non-empty and does not start with a Closing record. Incoming lists are stored by
 * reference, and mergeEvents removes the records it consumes from the incoming list it is given.
 */
package com.eltenix.core.data.metrics.aggregated.progressionevent;

import com.eltenix.core.utils.log.DevLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProgressionMerger {
    private ConcurrentHashMap<String, CopyOnWriteArrayList<ProgressionEventRecord>> active;
    private ConcurrentHashMap<String, CopyOnWriteArrayList<ProgressionEventRecord>> incoming;

    public ProgressionMerger(ConcurrentHashMap<String, CopyOnWriteArrayList<ProgressionEventRecord>> active, ConcurrentHashMap<String, CopyOnWriteArrayList<ProgressionEventRecord>> incoming) {
        this.active = active;
        this.incoming = incoming;
    }

    /**
     * Builds the new list for one key: Closed active records are kept, each Opened active record
     * takes in every remaining incoming record, and active records in any other state are not
     * carried over. Example: active [Closed A, Opened B] with incoming [Closing C] calls
     * B.finish(C), so the result is [A, B] with B now Closed and C gone from the incoming list.
     */
    private CopyOnWriteArrayList<ProgressionEventRecord> mergeEvents(String key, CopyOnWriteArrayList<ProgressionEventRecord> copyActive, CopyOnWriteArrayList<ProgressionEventRecord> copyIncoming) {
        CopyOnWriteArrayList<ProgressionEventRecord> merged = new CopyOnWriteArrayList<>();
        Iterator<ProgressionEventRecord> it = copyActive.iterator();
        while (it.hasNext()) {
            ProgressionEventRecord event = it.next();
            if (event.getState() == EventState.Closed) {
                merged.add(event);
            } else if (event.getState() == EventState.Opened) {
                ArrayList<ProgressionEventRecord> processed = new ArrayList<>();
                // Incoming records are applied in order, so when there are several, the last
                // Opened one decides the copied state and params, and each Closing one calls
                // finish again.
                for (ProgressionEventRecord eventInc : copyIncoming) {
                    if (eventInc.getState() == EventState.Opened) {
                        event.copyFrom(eventInc);
                    } else if (eventInc.getState() == EventState.Closing) {
                        event.finish(eventInc);
                        DevLog.debug("ElteNix", "Progression event '" + key + "' is Finished");
                    }
                    processed.add(eventInc);
                }
                // The active record is kept once, however many incoming records it took.
                merged.add(event);
                // Once consumed records are removed, a later Opened active record in the same list
                // finds none left, and the loop below does not append them again.
                copyIncoming.removeAll(processed);
            }
        }
        // Incoming records that were not consumed, which is all of them when no active record was
        // Opened, are appended unless they are Closing; a Closing record with nothing to close is
        // only logged.
        for (ProgressionEventRecord eventInc : copyIncoming) {
            if (eventInc.getState() != EventState.Closing) {
                merged.add(eventInc);
            } else {
                DevLog.debug("ElteNix", "Progression event '" + key + "' could not be finished. There is no active progression event '" + key + "'");
            }
        }
        return merged;
    }

    // An opened incoming event drops every opened active event
    private void clearOpened() {
        Iterator<Map.Entry<String, CopyOnWriteArrayList<ProgressionEventRecord>>> iterator = this.incoming.entrySet().iterator();
        while (iterator.hasNext()) {
            Iterator<ProgressionEventRecord> it = iterator.next().getValue().iterator();
            while (it.hasNext()) {
                if (it.next().getState() == EventState.Opened) {
                    // The sweep repeats for each Opened incoming record found, but after the first
                    // pass nothing is left to remove; keys whose list becomes empty are removed
                    // from the active map.
                    Iterator<Map.Entry<String, CopyOnWriteArrayList<ProgressionEventRecord>>> actIter = this.active.entrySet().iterator();
                    while (actIter.hasNext()) {
                        Map.Entry<String, CopyOnWriteArrayList<ProgressionEventRecord>> actEntry = actIter.next();
                        ArrayList<ProgressionEventRecord> actualRemoved = new ArrayList<>();
                        Iterator<ProgressionEventRecord> it2 = actEntry.getValue().iterator();
                        while (it2.hasNext()) {
                            ProgressionEventRecord entry = it2.next();
                            if (entry.getState() == EventState.Opened) {
                                actualRemoved.add(entry);
                            }
                        }
                        actEntry.getValue().removeAll(actualRemoved);
                        if (actEntry.getValue().size() == 0) {
                            actIter.remove();
                        }
                    }
                }
            }
        }
    }

    public ConcurrentHashMap<String, CopyOnWriteArrayList<ProgressionEventRecord>> merge() {
        // Runs before the key loop, so Opened active records are gone before mergeEvents sees
        // them.
        clearOpened();
        Iterator<Map.Entry<String, CopyOnWriteArrayList<ProgressionEventRecord>>> iteratorInc = this.incoming.entrySet().iterator();
        while (iteratorInc.hasNext()) {
            Map.Entry<String, CopyOnWriteArrayList<ProgressionEventRecord>> incEvent = iteratorInc.next();
            String nameInc = incEvent.getKey();
            CopyOnWriteArrayList<ProgressionEventRecord> copyInc = incEvent.getValue();
            CopyOnWriteArrayList<ProgressionEventRecord> copyActive = this.active.get(nameInc);
            if (copyActive != null) {
                copyInc = mergeEvents(nameInc, copyActive, copyInc);
            } else {
                // An empty incoming list for a key not in the active map is skipped, and the key
                // is not created.
                if (copyInc.size() <= 0) {
                    continue;
                }
                if (copyInc.get(0).getState() == EventState.Closing) {
                    DevLog.warning("ElteNix", "Progression event '" + nameInc + "' could not be finished. There is no active progression event '" + nameInc + "'");
                    continue;
                }
            }
            // For a key already present, this replaces the active list with the merged one.
            this.active.put(nameInc, copyInc);
        }
        return this.active;
    }
}
