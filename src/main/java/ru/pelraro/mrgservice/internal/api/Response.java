/*
 * Immutable result of one call, holding the status code, reason message, headers and body text.
 * ConnectionInterceptor fills its builder, and build checks that the request, code and message
 * were set.
 */
package ru.pelraro.mrgservice.internal.api;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;


public class Response {
    final int code;
    final String message;
    final List<Pair<String, String>> headers;
    /**
     * ConnectionInterceptor never leaves this null: it stores an empty string when there is no
     * readable stream. RealInterceptorChain rejects any response whose body is null.
     */
    final String body;

    Response(Builder builder) {
        final Request request = builder.request;
        this.code = builder.code;
        this.message = builder.message;
        this.headers = builder.headers;
        this.body = builder.body;
    }

    public String getBody() {
        return body;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public static class Builder {
        Request request;
        /**
         * Starts at -1 so that build fails if code is never set.
         */
        int code = -1;
        String message;
        List<Pair<String, String>> headers = new ArrayList<>();
        String body;

        public Builder addHeader(String headerName, String headerValue) {
            this.headers.add(new Pair<>(headerName, headerValue));
            return this;
        }

        public Builder body(String body) {
            this.body = body;
            return this;
        }

        public Response build() {
            if (request == null) throw new IllegalStateException("request == null");
            if (code < 0) throw new IllegalStateException("code < 0: " + code);
            // HttpURLConnection can report a null reason phrase. Build then throws here, and
            // performRequest turns that into an IOException.
            if (message == null) throw new IllegalStateException("message == null");

            return new Response(this);
        }

        public Builder code(int code) {
            this.code = code;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder request(Request request) {
            this.request = request;
            return this;
        }
    }
}
