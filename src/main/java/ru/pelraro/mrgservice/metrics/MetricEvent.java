/*
 * Metric record kept as a key/value map. It is built through MetricBuilder and converted to and
 * from JSONObject so it can be stored and restored.
 */
package ru.pelraro.mrgservice.metrics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mrgservice.AppUtils;

public final class MetricEvent {

	public static MetricBuilder builderForMetricId(int metricId) {
		return new MetricBuilder(metricId);
	}

	public static MetricBuilder builderForMetricCode(String metricCode) {
		return new MetricBuilder(metricCode);
	}

	static MetricEvent fromJson(JSONObject json) {
		return new MetricEvent(json);
	}

	public static class MetricBuilder {
		private final Map<String, Object> params = new HashMap<>();

		/**
		 * Defaults for each new event are value 1, level 0 and objectId 0. The setters and
		 * putParam overwrite them.
		 */
		private MetricBuilder() {
			params.put("value", 1);
			params.put("level", 0);
			params.put("objectId", 0);
		}

		private MetricBuilder(int metricId) {
			this();
			params.put("metricId", metricId);
		}

		private MetricBuilder(String metricCode) {
			this();
			params.put("metricCode", metricCode);
		}

		/**
		 * Copies the event's params and adds no defaults, so the copy keeps the original metricId
		 * or metricCode, level, value and eventTime.
		 */
		private MetricBuilder(MetricEvent event) {
			params.putAll(event.params);
		}

		public MetricEvent build() {
			// Each build overwrites eventTime with the current time in seconds.
			params.put("eventTime", AppUtils.currentTimeSeconds());
			return new MetricEvent(this);
		}

		/**
		 * A null key or value is dropped rather than stored, so passing null never clears an
		 * existing default.
		 */
		MetricBuilder putParam(String param, Object value) {
			if (param != null && value != null) {
				params.put(param, value);
			}
			return this;
		}

		public MetricBuilder setLevel(int level) {
			return putParam("level", level);
		}

		public MetricBuilder setObjectId(int objectId) {
			return putParam("objectId", objectId);
		}

		public MetricBuilder setValue(int value) {
			return putParam("value", value);
		}
	}

	final Map<String, Object> params;

	private MetricEvent(MetricBuilder metricBuilder) {
		// A copy, so later builder calls do not change this event.
		params = new HashMap<>(metricBuilder.params);
	}

	/**
	 * Rebuilds an event read back from storage, skipping any key whose opt result is null.
	 */
	private MetricEvent(JSONObject json) {
		params = new HashMap<>();
		Iterator<String> iterator = json.keys();
		while (iterator.hasNext()) {
			String key = iterator.next();
			Object value = json.opt(key);
			if (key != null && value != null) {
				params.put(key, value);
			}
		}
	}

	public JSONObject toJson() throws JSONException {
		JSONObject object = new JSONObject();
		for (Map.Entry<String, Object> entry: params.entrySet()) {
			object.putOpt(entry.getKey(), entry.getValue());
		}
		return object;
	}

	MetricBuilder toBuilder() {
		return new MetricBuilder(this);
	}
}
