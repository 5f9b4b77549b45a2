/*
 * Maps each list element to a string, keeping the list order, into an array sized from the list;
 * an empty list gives an empty array.
 */
package ru.pelraro.mrgservice.utils;

import java.util.List;
import java.util.function.Function;

public final class CollectionUtils {

    public static <T> String[] map(List<T> items, Function<T, String> mapper) {
        String[] result = new String[items.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = mapper.apply(items.get(i));
        }
        return result;
    }
}
