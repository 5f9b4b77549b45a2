/*
 * Callback delivering a string value together with the key it belongs to.
 */
package com.eltenix.core.utils;

public interface StringCallback
{
    void onStringValue(String key, String value);
}
