/*
 * Holds a status code and body text; HttpRequestTask produces status 0 with an empty body when a
 * request fails. Creating an instance logs its code.
 */
package com.eltenix.core.network;

import com.eltenix.core.utils.log.DevLog;

public class HttpResponse {

    private int statusCode;
    private String body;

    public HttpResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
        DevLog.debug("ElteNix", "Request send. Code: " + statusCode);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }

    public void setLocation(String location) {
    }

    @Override
    public String toString() {
        return "Code: " + statusCode + " Message: " + body;
    }

}
