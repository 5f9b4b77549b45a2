package ru.pelraro.mrgservice.internal.api;

import java.io.IOException;

/**
 * One step of the call pipeline. It may change the request, pass it on with chain.proceed, or
 * answer it itself.
 */
public interface Interceptor {
    /**
     * Intercepts the request, perform it and return the response.
     */
    Response intercept(Chain chain) throws IOException;

    interface Chain {
        Request request();

        int readTimeoutMillis();

        /**
         * Proceed to the next action dispatched to the interceptor chain
         * and return the response that fulfills it.
         */
        Response proceed(Request request) throws IOException;

        /**
         * Both timeouts are int milliseconds that ConnectionInterceptor passes straight to
         * HttpURLConnection.
         */
        int connectTimeoutMillis();
    }
}
