/*
 * Called by HttpRequestTask with the finished response, which may be null.
 */
package com.eltenix.core.network;

public interface ResponseListener {
    void onResponse(HttpResponse response);
}
