/*
 * Argument checks that return the value when it passes and otherwise throw; the message is turned
 * into text by String.valueOf, so a null message reads "null".
 */
package ru.pelraro.mrgservice.internal.support;

import ru.pelraro.mrgservice.utils.StringUtils;

public final class Preconditions {

    public static <T> T requireNonNull(T obj, Object message) {
        if (obj == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return obj;
    }
    public static <T extends CharSequence> T requireNotEmpty(T obj, Object message) {
        if (StringUtils.isEmpty(obj)) {
            throw new IllegalArgumentException(String.valueOf(message));
        }
        return obj;
    }
}
