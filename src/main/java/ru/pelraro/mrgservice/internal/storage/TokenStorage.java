/*
 * Reads and replaces a single stored string value.
 */
package ru.pelraro.mrgservice.internal.storage;

public interface TokenStorage {
    String getValue();
    void setValue(String value);
}
