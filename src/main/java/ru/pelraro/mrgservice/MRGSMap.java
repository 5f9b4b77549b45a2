/*
 * A HashMap of any keys and values with lookup helpers for SDK requests. valueForKey, objectForKey
 * and addObject are plain get and put under other names.
 */
package ru.pelraro.mrgservice;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.mrgservice.utils.MRGSJson;

/**
 * The SDK's map of request and reply values; nested maps and lists are MRGSMap and MRGSList.
 */
public class MRGSMap extends HashMap<Object, Object> {
    private static final long serialVersionUID = 1L;

    public MRGSMap() {
    }

    public MRGSMap(Object key, Object value) {
        put(key, value);
    }

    public Object get(Object key, Object defaultValue) {
        // A key stored with a null value also returns the default, because get cannot tell it
        // apart from a missing key.
        Object value = get(key);
        return value != null ? value : defaultValue;
    }

    public Object valueForKey(Object key) {
        return get(key);
    }

    public Object objectForKey(Object key) {
        return get(key);
    }

    public void addObject(Object key, Object value) {
        put(key, value);
    }

    /**
     * The value under nested keys, e.g. getFromPath("SENDING_PARAMS", "SEND_NOW"); null when a
     * step is missing or not a map.
     */
    public Object getFromPath(Object... path) {
        // For example, with {"A": {"B": 3}}, the path ("A", "B") gives 3, and ("A", "B", "C")
        // gives null because 3 is not a map. An empty path returns this map.
        Object value = this;
        for (Object key : path) {
            if (!(value instanceof Map)) {
                return null;
            }
            value = ((Map<?, ?>) value).get(key);
        }
        return value;
    }

    public String asJsonString() {
        return MRGSJson.stringWithMap(this);
    }
}
