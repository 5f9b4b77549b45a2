/*
 * Holds the settings for outgoing calls: an ordered, read-only list of interceptors plus connect
 * and read timeouts in milliseconds. The settings are built through the nested Builder, and
 * newCall hands them, together with a request, to each new call.
 */
package ru.pelraro.mrgservice.internal.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ApiConfig {
    final List<Interceptor> interceptors;
    final int connectTimeoutMillis;
    final int readTimeoutMillis;

    public ApiConfig() {
        this(new Builder());
    }

    ApiConfig(Builder builder) {
        this.connectTimeoutMillis = builder.connectTimeoutMillis;
        this.readTimeoutMillis = builder.readTimeoutMillis;
        // Wraps the builder's own list rather than a copy, so interceptors added to the same
        // builder after build() also appear in this config.
        this.interceptors = Collections.unmodifiableList(builder.interceptors);
    }



    public List<Interceptor> getInterceptors() {
        return interceptors;
    }

    public Call newCall(Request request) {
        return new RealCall(this, request);
    }

    public static final class Builder {
        /**
         * Both timeouts default to 10000 ms (10 s) until connectTimeout or readTimeout replaces
         * them.
         */
        int connectTimeoutMillis = 10000;
        int readTimeoutMillis = 10000;
        final List<Interceptor> interceptors = new ArrayList<>();

        public Builder addInterceptor(Interceptor interceptor) {
            if (interceptor == null) throw new IllegalArgumentException("interceptor == null");
            interceptors.add(interceptor);
            return this;
        }

        public ApiConfig build() {
            return new ApiConfig(this);
        }

        public Builder connectTimeout(long timeout, TimeUnit unit) {
            connectTimeoutMillis = RequestUtils.checkDuration("connectTimeout", timeout, unit);
            return this;
        }

        public Builder readTimeout(long timeout, TimeUnit unit) {
            readTimeoutMillis = RequestUtils.checkDuration("readTimeout", timeout, unit);
            return this;
        }
    }
}
