/*
 * Lists the HTTP verbs a request can use; each constant's name is the verb itself.
 */
package ru.pelraro.mrgservice.internal.api;

/**
 * toString is the HTTP verb; the ordinal is stored with cached requests, so the order stays.
 */
public enum Method {
    GET, POST, DELETE
}
