/*
 * Keeps pending metric events in private SharedPreferences as one JSON array string, plus a
 * separate count so getCount needs no parsing. Each method locks the instance, so a
 * read-modify-write of the array is not interleaved with another call on the same object.
 */
package ru.pelraro.mrgservice.metrics;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mrgservice.MRGSLog;

final class MetricStorage {

	private final Context context;

	MetricStorage(Context context) {
		this.context = context;
	}

	private SharedPreferences preferences() {
		return context.getSharedPreferences("mrgs_metric_event_storage", Context.MODE_PRIVATE);
	}

	private JSONArray readEvents() {
		// A missing entry reads as [] and unparsable text as an empty array, which the next
		// addEvent then overwrites.
		String string = preferences().getString("events", "[]");
		try {
			return new JSONArray(string);
		} catch (JSONException e) {
			return new JSONArray();
		}
	}

	public void addEvent(MetricEvent event) {
		synchronized (this) {
			JSONArray events = readEvents();
			try {
				JSONObject eventJson = event.toJson();
				events.put(eventJson);
				String eventsString = events.toString();
				// apply writes to disk asynchronously but updates the in-memory preferences at
				// once, so the next read already sees this event.
				preferences().edit().putString("events", eventsString).putInt("count", events.length()).apply();
			} catch (JSONException e) {
				MRGSLog.vp("MRGSMetrics addEvent failed, cause: " + e);
			}
		}
	}

	public int getCount() {
		synchronized (this) {
			return preferences().getInt("count", 0);
		}
	}

	public List<MetricEvent> readAndClear() {
		synchronized (this) {
			List<MetricEvent> events = new ArrayList<>();
			JSONArray eventsJson = readEvents();
			for (int i = 0; i < eventsJson.length(); i++) {
				try {
					JSONObject eventJson = eventsJson.getJSONObject(i);
					MetricEvent event = MetricEvent.fromJson(eventJson);
					events.add(event);
				} catch (JSONException e) {
					MRGSLog.vp("MRGSMetrics readAndClear failed, cause: " + e);
				}
			}
			// Putting null removes the events key, and readEvents then reads it as []. Array items
			// that were not JSON objects are dropped here too.
			preferences().edit().putString("events", null).putInt("count", 0).apply();
			return events;
		}
	}
}
