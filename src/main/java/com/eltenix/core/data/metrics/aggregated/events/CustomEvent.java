/*
 * Holds custom analytics events as a map from event name to a list of entries, so several
 * occurrences can be combined into one metric with code "ce". The constructor seeds one entry
 * stamped with the active session id. merge folds another instance's lists in by name, and
 * addField stamps a key on every entry. toJson emits one object per name, each with its entries
 * array.
 */
package com.eltenix.core.data.metrics.aggregated.events;

import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.logic.SdkCore;
import com.eltenix.core.utils.encoding.EncodingValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CustomEvent extends AggregatedMetric<CustomEvent> {
	private static final long serialVersionUID = 1L;
	private String eventName;
	/**
	 * Keyed by event name. A fresh instance holds exactly one name with one entry; only merge adds
	 * more names or entries.
	 */
	private HashMap<String, ArrayList<EventEntry>> entries;
	
	public CustomEvent(String name,CustomEventParams params){
		// Public callers always get isCustom false; the flag is handed to EventEntry.
		this(name, params, false);
	}

	private CustomEvent(String name, CustomEventParams params, boolean isCustom) {
		super("Custom Event", "ce");
		eventName = name;
		
		EventEntry ent = new EventEntry(params, isCustom);
		// SdkCore must already hold active user data, because the session id is read during
		// construction.
		ent.putField("sessionId", SdkCore.getInstance().getUserData().getActiveUserData().getSessionId());
		
		entries = new HashMap<String, ArrayList<EventEntry>>();
		entries.put(eventName, new ArrayList<EventEntry>());		
		entries.get(eventName).add(ent);
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			JSONArray arrEvent = new JSONArray();
			
			Iterator<Entry<String, ArrayList<EventEntry>>> it = entries.entrySet().iterator();
			while(it.hasNext()){
				JSONObject jobj = new JSONObject();
				Map.Entry<String, ArrayList<EventEntry>> pairs = it.next();
				String name = pairs.getKey();
				EncodingValidator.validate(name, "UTF-8");
				jobj.put("name", name );
				JSONArray arrEntry = new JSONArray();
				for(EventEntry entry : pairs.getValue()){
					JSONObject jsonEntry = entry.toJson();
					appendExtras(jsonEntry, entry.getExtras());
					arrEntry.put(jsonEntry);
				}
				
				jobj.put("entries", arrEntry);
				arrEvent.put(jobj);
			}
			
			json.put("entries", arrEvent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return json;
	}

	@Override
	public void addField(String key, Object value) {
		Iterator<Entry<String, ArrayList<EventEntry>>> it = entries.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String, ArrayList<EventEntry>> pairs = it.next();
			for(EventEntry entry : pairs.getValue()){
				entry.putField(key, value);
			}
		}
	}

	@Override
	public int getEntriesCount() {
		int c = 0;
		Iterator<Entry<String, ArrayList<EventEntry>>> it = entries.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String, ArrayList<EventEntry>> pairs = it.next();
			// Sums the list sizes across all names. For example, "a" with 3 entries and "b" with 1
			// gives 4.
			c += pairs.getValue().size();
		}
		
		return c;
	}
	
	@Override
	public boolean merge(CustomEvent metric) {
		if(metric != null){
			Iterator<Entry<String, ArrayList<EventEntry>>> it1 = metric.entries.entrySet().iterator();
			while(it1.hasNext()){
				Map.Entry<String, ArrayList<EventEntry>> pairs = it1.next();
				if(entries.get(pairs.getKey()) == null){
					// The incoming list object itself is stored, so this instance and the merged
					// one share that list afterwards.
					entries.put(pairs.getKey(), pairs.getValue() );	
				}
				else{
					entries.get(pairs.getKey()).addAll(pairs.getValue());
				}
			}
			
			return true;
		}
		
		// A null argument merges nothing and reports false.
		return false;
	}

	public String getEventName() {
		return eventName;
	}
}
