/*
 * Reads lines from the file named by the system property "input", or from a default path, and
 * fills one ArgumentMap from them, then prints the map.
 */
package com.valsaza.flutterincallmanager.utils;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** Puts each line of the input ("type key value") into an ArgumentMap. */
public class ArgumentMapExample {

    @Test
    public void run() throws Exception {
        ArgumentMap arguments = new ArgumentMap();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("input",
                "src/test/resources/examples/argument-map.txt")))) {
            // The limit of 3 keeps spaces inside the value, so "string title hello world" gives
            // type "string", key "title" and value "hello world". A blank line gives fewer than
            // three parts and is skipped.
            String[] parts = line.trim().split("\\s+", 3);
            if (parts.length < 3) continue;
            switch (parts[0]) {
                case "boolean": arguments.putBoolean(parts[1], Boolean.parseBoolean(parts[2])); break;
                case "int": arguments.putInt(parts[1], Integer.parseInt(parts[2])); break;
                // Any type word other than boolean or int, including an unknown one, stores the
                // raw text.
                default: arguments.putString(parts[1], parts[2]);
            }
        }
        System.out.println("map: " + arguments.getMap());
    }
}
