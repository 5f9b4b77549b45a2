/*
 * Extracts a birth year from a date string in any layout.
 */
package com.eltenix.core.utils.profile;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BirthdayConverter {
    /**
     * The lookarounds reject four digits that sit inside a longer number, so "12345" yields no
     * year.
     */
    private static final Pattern YEAR = Pattern.compile("(?<!\\d)\\d{4}(?!\\d)");

    /**
     * The first four-digit number in the date, e.g. 1990 for "1990-05-21" or "21.05.1990"; 0 when
     * there is none.
     */
    public int parseYear(String birthday) {
        // A null birthday throws NullPointerException here. Month-first "05/21/1990" also gives
        // 1990.
        Matcher matcher = YEAR.matcher(birthday);
        return matcher.find() ? Integer.parseInt(matcher.group()) : 0;
    }
}
