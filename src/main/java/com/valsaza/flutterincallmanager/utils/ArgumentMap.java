/*
 * Collects typed key/value arguments in one HashMap, with put methods for boolean, int and String
 * values; a repeated key overwrites the earlier value.
 */
package com.valsaza.flutterincallmanager.utils;

import java.util.HashMap;
import java.util.Map;

public class ArgumentMap {

    private final Map<String, Object> values = new HashMap<>();

    public void putBoolean(String key, boolean boolValue) {
        values.put(key, boolValue);
    }

    public void putInt(String key, int intValue) {
        values.put(key, intValue);
    }

    public void putString(String key, String strValue) {
        values.put(key, strValue);
    }

    /**
     * Returns the live map, not a copy, so later puts show up in it.
     */
    public Map<String, Object> getMap() {
        return values;
    }
}
