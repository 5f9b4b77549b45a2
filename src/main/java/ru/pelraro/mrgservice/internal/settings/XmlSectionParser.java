/*
 * Base for the config section parsers. readSection turns a simple text element into its trimmed
 * text, and toBoolean turns a Boolean or String value into a flag, with a fallback for any other
 * value.
 */
package ru.pelraro.mrgservice.internal.settings;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class XmlSectionParser<T> {

    private String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        String result = "";

        // An empty element such as <debug/> yields END_TAG here. The result then stays "" and the
        // parser already sits on the end tag that readSection checks.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }

        return result;
    }

    protected String readSection(XmlPullParser parser, String sectionName) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, sectionName);
        String value = readText(parser);
        parser.require(XmlPullParser.END_TAG, null, sectionName);
        return value.trim();
    }

    protected boolean toBoolean(Object value, boolean defaultValue) {
        return value instanceof Boolean
            ? (boolean) value
            : value instanceof String
                ? Boolean.parseBoolean((String) value)
                : defaultValue;
    }
}
