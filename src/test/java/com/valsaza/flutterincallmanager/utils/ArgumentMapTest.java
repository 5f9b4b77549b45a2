/*
 * Checks that ArgumentMap keeps one entry per key, whatever the type of each put.
 */
package com.valsaza.flutterincallmanager.utils;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

public class ArgumentMapTest {

    @Test
    public void repeatedKeyTakesTheLaterValueOfAnotherTypeInTheLiveMap() {
        ArgumentMap arguments = new ArgumentMap();
        // The map is fetched before any put, so the asserts below need getMap to return a live
        // view. putBoolean on "speaker" replaces the earlier string, which leaves two keys.
        Map<String, Object> map = arguments.getMap();
        arguments.putString("speaker", "off");
        arguments.putInt("volume", 7);
        arguments.putBoolean("speaker", true);
        assertEquals(Boolean.TRUE, map.get("speaker"));
        assertEquals(7, map.get("volume"));
        assertEquals(2, map.size());
    }
}
