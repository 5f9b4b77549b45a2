/*
 * Converts between JSON text, org.json JSONObject/JSONArray trees and the app's MRGSMap and
 * MRGSList containers. Parsing turns text into a JSONObject or JSONArray, then toMap or toList
 * walks it, and fromJsonValue recurses into nested values. Serializing goes the other way through
 * toJsonValue, then toString. The public string entry points catch JSONException, log it and
 * return null instead of throwing, while toList, toMap, getMap and toJSON let the exception
 * propagate. The class keeps no state.
 */
package ru.pelraro.mrgservice.utils;

import android.util.Log;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;

public class MRGSJson {
    /**
     * Returns null rather than throwing when the tree cannot be built, so callers must handle a
     * null result.
     */
    public static String stringWithList(MRGSList items)
    {
        try {
            return toJsonValue(items).toString();
        } catch (JSONException e) {
            MRGSLog.error("Error create JSON string");
            Log.e("MRGService", e.getMessage(), e);
        }
        return null;
    }

    public static String stringWithMap(MRGSMap items)
    {
        try {
            return toJsonValue(items).toString();
        } catch (JSONException e) {
            MRGSLog.error("Error create JSON string");
            Log.e("MRGService", e.getMessage(), e);
        }
        return null;
    }

    /**
     * Any parse error, such as text that is not a JSON array, is logged and turned into null.
     */
    private static MRGSList listFromJsonString(String jsonString)
    {
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            return toList(jsonArray);
        } catch (JSONException e) {
            Log.e("MRGService", e.getMessage(), e);
        }

        return null;
    }

    private static MRGSMap mapFromJsonString(String jsonString)
    {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            return toMap(jsonObject);
        } catch (JSONException e) {
            Log.e("MRGService", e.getMessage(), e);
        }

        return null;
    }

    public static MRGSList listWithString(String jsonString) {
        return listFromJsonString(jsonString);
    }

    public static MRGSMap mapWithString(String jsonString)
    {
        // Input that StringUtils.isEmpty rejects yields null without attempting a parse.
        if (StringUtils.isEmpty(jsonString))
            return null;

        return mapFromJsonString(jsonString);
    }

    /**
     * Turns one parsed value into its container form. JSONObject.NULL becomes Java null, objects
     * and arrays are converted recursively, and strings, numbers and booleans pass through
     * unchanged. For example, {"a":[1,null]} ends up as an MRGSMap whose key a holds an MRGSList
     * of 1 and null.
     */
    private static Object fromJsonValue(Object value) throws JSONException {
        if (value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        return value;
    }

    /**
     * Does the inverse of fromJsonValue. MRGSMap is tested before MRGSList, each nested value is
     * converted first, and anything else is returned as is for org.json to store.
     */
    private static Object toJsonValue(Object value) throws JSONException
    {
        if(value instanceof MRGSMap)
        {
            JSONObject wrap = new JSONObject();
            MRGSMap map = (MRGSMap) value;
            Set<Object> keys = map.keySet();
            for (Object key : keys)
            {
                Object object = map.get(key);
                object = toJsonValue(object);
                // Keys may be any object and are stored under their toString(). On Android's
                // JSONObject, putting a null value removes the key, so such entries are left out.
                wrap.put(key.toString(), object);
            }
            return wrap;
        }

        if(value instanceof MRGSList)
        {
            JSONArray wrap = new JSONArray();
            MRGSList array = (MRGSList) value;
            for(Object object : array)
            {
                object = toJsonValue(object);
                wrap.put(object);
            }
            return wrap;
        }

        return value;
    }


    public static MRGSList toList(JSONArray array) throws JSONException {
        MRGSList result = new MRGSList();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);

            Object newValue = fromJsonValue(value);
            result.add(newValue);
        }
        return result;
    }

    public static MRGSMap toMap(JSONObject object) throws JSONException {
        MRGSMap map = new MRGSMap();
        Iterator<?> keys = object.keys();
        while (keys.hasNext()) {
            // JSONObject keys are always strings, so this cast holds.
            String key = (String) keys.next();
            Object value = object.get(key);

            Object newValue = fromJsonValue(value);
            map.put(key, newValue);
        }
        return map;
    }

    /**
     * getJSONObject throws JSONException if the key is absent or its value is not an object.
     */
    public static MRGSMap getMap(JSONObject object, String name) throws JSONException {
        return toMap(object.getJSONObject(name));
    }


    /**
     * Works like toJsonValue but accepts any Map or Iterable, with Map tested first. Keys become
     * their toString(), and other values are returned unchanged.
     */
    public static Object toJSON(Object object) throws JSONException {
        if (object instanceof Map) {
            JSONObject json = new JSONObject();
            Map<?, ?> map = (Map<?, ?>)object;
            Set<?> keys = map.keySet();
            for (Object key : keys) {
                json.put(key.toString(), toJSON(map.get(key)));
            }
            return json;
        } else if (object instanceof Iterable) {
            JSONArray json = new JSONArray();
            for (Object value : (Iterable<?>)object) {
                json.put(toJSON(value));
            }
            return json;
        } else {
            return object;
        }
    }

    /**
     * Returns an optional string value associated with a key. It returns an
     * empty string if there is no such key, or if the value is null.
     */
    public static String optString(JSONObject object, String name) {
        return optString(object, name, "");
    }

    /**
     * Returns an optional string value associated with a key. It returns the
     * defaultValue if there is no such key, or if the value is null.
     */
    public static String optString(JSONObject object, String name, String defaultValue) {
        // isNull is also true for an explicit JSON null. Without this check, optString would
        // return the text "null" instead of the default.
        if (object.isNull(name)) {
            return defaultValue;
        }
        return object.optString(name, defaultValue);
    }

    /**
     * Check JSONObject for empty
     * @param object for checking
     * @return true if object has no keys
     */
    public static boolean isEmptyObject(JSONObject object) {
        // names() gives null, not an empty array, when the object has no keys.
        return object.names() == null;
    }

}
