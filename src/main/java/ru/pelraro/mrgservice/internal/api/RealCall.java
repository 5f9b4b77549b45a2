/*
 * Runs one request through the client's interceptors and then a ConnectionInterceptor that does
 * the network exchange, starting the chain at index 0 and returning its response.
 */
package ru.pelraro.mrgservice.internal.api;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class RealCall implements Call {
    private final ApiConfig client;
    private final Request originalRequest;

    RealCall(ApiConfig client, Request originalRequest) {
        this.client = client;
        this.originalRequest = originalRequest;
    }

    @Override
    public Response execute() throws IOException  {
        return getResponseWithInterceptors();
    }

    /**
     * Returns a response to satisfy this call.
     * Interceptors are applied in the order they were added.
     */
    Response getResponseWithInterceptors() throws IOException {
        // Copying the list lets the connection interceptor be appended, always last, without
        // changing the client's own list.
        List<Interceptor> interceptors = new ArrayList<>(client.getInterceptors());
        interceptors.add(new ConnectionInterceptor());
        Interceptor.Chain chain = new RealInterceptorChain(originalRequest, this, interceptors, client.connectTimeoutMillis, client.readTimeoutMillis, 0);
        return chain.proceed(originalRequest);
    }
}
