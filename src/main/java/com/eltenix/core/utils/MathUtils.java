/*
 * Rounds a double to a given count of decimal places: roundTo(1.2345, 2) scales to 123.45, rounds
 * to 123 and returns 1.23.
 */
package com.eltenix.core.utils;

public class MathUtils
{
    public static double roundTo(double value, int round)
    {
        if (round < 0)
        {
            throw new IllegalArgumentException();
        }
        long factor = (long) Math.pow(10, round);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }
}
