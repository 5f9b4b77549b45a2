/*
 * Checks whether text can be encoded in a charset, logging it when not, and percent-encodes text
 * with URLEncoder.
 */
package com.eltenix.core.utils.encoding;

import com.eltenix.core.utils.log.DevLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;

public final class EncodingValidator {

    /**
     * True when the charset can encode the whole text; otherwise the text is logged.
     */
    public static boolean validate(String text, String charset) {
        // Null text fails before any charset lookup. An unknown charset name throws from
        // Charset.forName instead of returning false.
        boolean valid = text != null && Charset.forName(charset).newEncoder().canEncode(text);
        if (!valid) {
            DevLog.warning("ElteNix", "Text is not valid " + charset + ": " + text);
        }
        return valid;
    }

    public static String encode(String text, String charset) throws UnsupportedEncodingException {
        // URLEncoder writes spaces as "+", so "a b" becomes "a+b".
        return URLEncoder.encode(text, charset);
    }
}
