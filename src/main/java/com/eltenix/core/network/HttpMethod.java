/*
 * HTTP request methods the network layer can choose from.
 */
package com.eltenix.core.network;

public enum HttpMethod {
    GET, POST
}
