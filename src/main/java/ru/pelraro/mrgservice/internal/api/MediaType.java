/*
 * Pairs each request body type with its Content-Type header value.
 */
package ru.pelraro.mrgservice.internal.api;

/**
 * toString is the Content-Type; the ordinal is stored with cached requests, so the order stays.
 */
public enum MediaType {
    TEXT_PLAIN("text/plain"),
    APPLICATION_FORM("application/x-www-form-urlencoded"),
    APPLICATION_JSON("application/json"),
    /**
     * Only the multipart type carries a charset in its header value.
     */
    MULTIPART_FORM("multipart/form-data; charset=utf-8");

    /**
     * Returned by toString and fixed when the constant is created.
     */
    private final String type;

    MediaType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
