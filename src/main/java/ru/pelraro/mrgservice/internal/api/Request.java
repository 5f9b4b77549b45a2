/*
 * Immutable description of one HTTP request (URL, method, media type, headers, body and
 * persistence flag), with a builder that checks it and a body type that ConnectionInterceptor
 * writes to the connection. Builder.method enforces which methods may or must carry a body, and
 * build refuses a missing URL or media type. newBuilder derives a changed copy of a request: its
 * header list is copied, but the body object is shared. Bodies are made from bytes or UTF-8 text
 * and write a fixed byte range each time writeTo is called.
 */
package ru.pelraro.mrgservice.internal.api;

import android.util.Pair;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;


public final class Request {
    final URL url;
    final Method method;
    final MediaType mediaType;
    final List<Pair<String, String>> headers;
    final RequestBody body;
    /**
     * Saved with the rest of the request by RequestUtils.requestToJson and restored by
     * requestFromJson.
     */
    final boolean persistent;

    Request(Builder builder) {
        this.url = builder.url;
        this.method = builder.method;
        this.mediaType = builder.mediaType;
        this.headers = builder.headers;
        this.body = builder.body;
        this.persistent = builder.persistent;
    }

    public RequestBody getBody() {
        return body;
    }

    public List<Pair<String, String>> getHeaders() {
        return headers;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public Method getMethod() {
        return method;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public boolean isPersistent() {
        return persistent;
    }

    public URL getUrl() {
        return url;
    }

    public static class Builder {
        private URL url;
        private Method method;
        private MediaType mediaType;
        private List<Pair<String, String>> headers;
        private RequestBody body;
        private boolean persistent;

        /**
         * Defaults are GET with no body, APPLICATION_FORM, no headers and not persistent. The URL
         * has no default, so build fails until url is called.
         */
        public Builder() {
            this.method = Method.GET;
            this.mediaType = MediaType.APPLICATION_FORM;
            this.headers = new ArrayList<>();
            this.persistent = false;
        }

        Builder(Request request) {
            this.url = request.url;
            this.method = request.method;
            this.mediaType = request.mediaType;
            // The headers are copied so the new builder can add to them without touching the
            // source request. The body object is reused as is.
            this.headers = new ArrayList<>(request.headers);
            this.body = request.body;
            this.persistent = request.persistent;
        }

        /**
         * Headers are kept as an ordered list, so adding the same name twice sends both values.
         */
        public Builder addHeader(String headerName, String headerValue) {
            this.headers.add(new Pair<>(headerName, headerValue));
            return this;
        }

        public Request build() {
            if (url == null) throw new IllegalStateException("url == null");
            // This can only fail after mediaType(null), because the builder starts with
            // APPLICATION_FORM.
            if (this.mediaType == null) throw new IllegalStateException("MediaType == null");
            return new Request(this);
        }

        public Builder mediaType(MediaType mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        public Builder method(Method method, RequestBody requestBody) {
            Objects.requireNonNull(method, "method == null");
            if (method.toString().length() == 0) {
                throw new IllegalArgumentException("method.length() == 0");
            }
            // Example: GET with a body fails here, and POST without a body fails at the next
            // check. DELETE is accepted with or without a body.
            if (requestBody != null && !RequestUtils.permitsRequestBody(method.toString())) {
                throw new IllegalArgumentException("method " + method + " must not have a request body.");
            }
            if (requestBody == null && RequestUtils.requiresRequestBody(method.toString())) {
                throw new IllegalArgumentException("method " + method + " must have a request body.");
            }
            this.method = method;
            this.body = requestBody;
            return this;
        }

        public Builder persistent(boolean persistent) {
            this.persistent = persistent;
            return this;
        }

        /**
         * Sets the POST method with an empty body to this builder.
         */
        public Builder emptyBody() {
            // EMPTY_REQUEST_BODY is a zero-length body with no content type. It meets POST's need
            // for a body, and dispatch then falls back to the request's media type.
            post(RequestUtils.EMPTY_REQUEST_BODY);
            return this;
        }

        /**
         * Sets the POST method with the given requestBody to this builder.
         */
        public Builder post(RequestBody requestBody) {
            return method(Method.POST, requestBody);
        }

        public Builder url(String url) {
            Objects.requireNonNull(url, "url == null");
            try {
                // URI.create rejects bad syntax with an IllegalArgumentException directly. A
                // MalformedURLException from toURL, for example for an unknown scheme, is caught
                // below and rethrown as an IllegalArgumentException.
                return url(URI.create(url).toURL());
            } catch (IOException e) {
                throw new IllegalArgumentException(e.getMessage(), e.getCause());
            }
        }

        public Builder url(URL url) {
            Objects.requireNonNull(url, "url == null");
            this.url = url;
            return this;
        }
    }

    public abstract static class RequestBody {
        /**
         * Returns a request body that uses the UTF-8 string value of {@code content}.
         */
        public static RequestBody createFromString(final MediaType mediaType, String content) {
            // For example, "abc" becomes a three-byte body.
            return create(mediaType, content.getBytes(Charset.forName("utf-8")));
        }

        public static RequestBody create(final MediaType mediaType, final byte[] content) {
            return createWithRange(mediaType, content, 0, content.length);
        }

        public static RequestBody createWithRange(final MediaType contentType, final byte[] content, final int offset, final int byteCount) {
            Objects.requireNonNull(content, "content == null");
            // Bounds are checked once here. writeTo then writes exactly byteCount bytes from
            // offset on every call, so the same body can be written more than once, for example by
            // requestToJson and then by the connection.
            RequestUtils.checkOffsetAndCount(content.length, offset, byteCount);
            return new RequestBody() {
                @Override
                public MediaType getContentType() {
                    return contentType;
                }

                @Override
                public void writeTo(OutputStream out) throws IOException {
                    out.write(content, offset, byteCount);
                }
            };
        }

        /**
         * Returns the Content-Type header for this body,
         *
         * @return the MediaType or {code null} if unknown
         */
        public abstract MediaType getContentType();

        /**
         * Writes the content of this request to {@code out}
         */
        public abstract void writeTo(OutputStream out) throws IOException;
    }
}
