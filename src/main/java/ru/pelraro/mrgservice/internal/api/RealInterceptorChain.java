/*
 * Walks a fixed list of interceptors by position. Each chain object holds one index, and proceed
 * hands the interceptor at that index a new chain pointing at the next position. With interceptors
 * [A, B, Connection], proceed on index 0 calls A with chain 1. A's call to proceed reaches B, and
 * B's call reaches the connection interceptor with chain 3.
 */
package ru.pelraro.mrgservice.internal.api;

import java.io.IOException;
import java.util.List;

public final class RealInterceptorChain implements Interceptor.Chain {
    private final Request request;
    private final Call call;
    private final List<Interceptor> interceptors;
    private final int connectTimeout;
    private final int readTimeout;

    private final int index;

    public RealInterceptorChain(Request request, Call call, List<Interceptor> interceptors, int connectTimeout, int readTimeout, int index) {
        this.request = request;
        this.call = call;
        this.interceptors = interceptors;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.index = index;
    }

    /**
     * Returns the request currently being intercepted by the chain.
     */
    @Override
    public Request request() {
        return request;
    }

    @Override
    public int readTimeoutMillis() {
        return readTimeout;
    }

    @Override
    public Response proceed(Request request) throws IOException {
        // Reached only if the last interceptor calls proceed. The ConnectionInterceptor that
        // RealCall appends never does.
        if (index >= interceptors.size()) throw new IndexOutOfBoundsException();

        // Call the next interceptor in the chain.
        RealInterceptorChain next = new RealInterceptorChain(request, call, interceptors, connectTimeout, readTimeout, index + 1);
        Interceptor interceptor = interceptors.get(index);
        Response response = interceptor.intercept(next);

        if (response == null) {
            throw new NullPointerException("interceptor " + interceptor
                    + " returned null");
        }

        if (response.getBody() == null) {
            throw new IllegalStateException("interceptor " + interceptor
                    + " returned a response with no body");
        }

        return response;
    }

    @Override
    public int connectTimeoutMillis() {
        return connectTimeout;
    }
}
