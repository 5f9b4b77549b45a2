/*
 * Text helpers: checks for null or empty text, masks a secret so that only its ends show, and
 * joins strings with a separator.
 */
package ru.pelraro.mrgservice.utils;

public final class StringUtils {

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence text) {
        return !isEmpty(text);
    }

    /** Keeps the first and last two characters of a secret and masks the rest. */
    public static String mask(String text) {
        // Null or text of four characters or fewer becomes the bare mask, so no character shows.
        // For example, "abcdef" gives "ab****ef".
        if (text == null || text.length() <= 4) {
            return "****";
        }
        return text.substring(0, 2) + "****" + text.substring(text.length() - 2);
    }

    public static String join(String separator, String[] parts) {
        return String.join(separator, parts);
    }
}
