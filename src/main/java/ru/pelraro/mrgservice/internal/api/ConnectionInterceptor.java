/*
 * Performs the actual HTTP exchange as the last interceptor in a chain. intercept opens an
 * HttpURLConnection with the chain's timeouts and adds the request headers. dispatch then picks a
 * media type from the method, and performRequest writes the body and reads the status, headers and
 * body text into a Response. It never calls proceed, so nothing placed after it would run. Headers
 * must be added before dispatch, because getResponseCode sends the request and request properties
 * can't be set after that. Any failure inside performRequest reaches the caller as an IOException,
 * and the connection is disconnected in every case.
 */
package ru.pelraro.mrgservice.internal.api;

import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.utils.StreamUtils;

final class ConnectionInterceptor implements Interceptor {
    /**
     * Computed once when the class loads, so every multipart request in this process uses the same
     * boundary in its Content-Type header.
     */
    private static final String BOUNDARY = "mrgsclient-" + System.currentTimeMillis();

    private void writeRequestBody(HttpURLConnection cnn, Request request, MediaType mediaType) throws IOException {
        if (request.getBody() != null) {
            // A null body skips this whole block. The Content-Type picked in dispatch is therefore
            // sent only when a body exists, for example on a POST, or on a DELETE built with a
            // body.
            cnn.setDoOutput(true);
            cnn.addRequestProperty("Content-Type", contentTypeHeader(mediaType));
            try {
                request.getBody().writeTo(cnn.getOutputStream());
                StreamUtils.close(cnn.getOutputStream());
            } catch (IOException e) {
                // A write error fails the request, which is not sent with a partial body.
                MRGSLog.error("Error adding POST body", e);
                throw e;
            }
        }
    }

    private void addHeaders(HttpURLConnection cnn, Request request) {
        for (Pair<String, String> header : request.getHeaders()) {
            cnn.addRequestProperty(header.first, header.second);
        }
        // Added after all the caller's headers. addRequestProperty appends rather than replaces,
        // so a caller's own Connection header stays next to this one. The value asks the server to
        // close the connection after this single response.
        cnn.addRequestProperty("Connection", "close");
    }

    /**
     * Returns the response text as as String.
     * @param in the InputStream to read.
     * @return the text.
     */
    private static String readStream(final InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line;
        StringBuilder bld = new StringBuilder();

        try {
            // readLine drops line breaks, so multi-line bodies come back joined without
            // separators. An I/O error mid-read fails the request, not a truncated body.
            while ((line = reader.readLine()) != null) {
                bld.append(line);
            }
        } catch (IOException error) {
            Log.e("MRGService", error.getMessage(), error);
            throw error;
        } finally {
            StreamUtils.close(reader);
            StreamUtils.close(in);
        }
        // Leading and trailing whitespace is removed from the joined text, so a body made only of
        // blank lines comes back as an empty string.
        return bld.toString().trim();
    }

    private String contentTypeHeader(MediaType mediaType) {
        String contentType;
        if (mediaType == MediaType.MULTIPART_FORM) {
            // Example: the multipart type's text followed by ";boundary=mrgsclient-" and the
            // class-load milliseconds.
            contentType = mediaType.toString() + ";" + "boundary" + "=" + BOUNDARY;
        } else {
            contentType = mediaType.toString();
        }
        return contentType;
    }

    private HttpURLConnection openConnection(Request request, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection cnn = (HttpURLConnection) request.getUrl().openConnection();
        // Uses the process-wide HttpURLConnection redirect default instead of a value set for each
        // request.
        cnn.setInstanceFollowRedirects(HttpURLConnection.getFollowRedirects());
        cnn.setConnectTimeout(connectTimeout);
        cnn.setReadTimeout(readTimeout);
        cnn.setUseCaches(false);
        cnn.setRequestMethod(request.getMethod().toString());
        return cnn;
    }

    private Response performRequest(final HttpURLConnection cnn, Request request, MediaType mediaType) throws IOException {
        MRGSLog.vp("MRGSRestClient performRequest: " + cnn.getURL());
        InputStream responseStream = null;
        try {
            // Order matters here: the body is written and its stream closed before
            // getResponseCode, which sends the request and waits for the status line.
            writeRequestBody(cnn, request, mediaType);
            int responseCode = cnn.getResponseCode();
            // HttpURLConnection returns -1 when the reply isn't valid HTTP, so there is no status
            // to build a Response from.
            if (responseCode == -1) {
                throw new IOException("Could not retrieve response code from HttpUrlConnection.");
            }
            Response.Builder builder = new Response.Builder();
            builder.request(request);
            builder.code(responseCode);
            builder.message(cnn.getResponseMessage());
            // getHeaderFields uses a null key for the status line, which is skipped. For a
            // repeated header only the first value is kept.
            for (Map.Entry<String, List<String>> field : cnn.getHeaderFields().entrySet()) {
                if (field.getKey() != null) {
                    builder.addHeader(field.getKey(), field.getValue().get(0));
                }
            }
            // A 2xx code reads the normal stream. Any other code reads the error stream, which may
            // be null and then gives an empty body.
            if (responseCode / 100 == 2) {
                responseStream = cnn.getInputStream();
            } else {
                responseStream = cnn.getErrorStream();
            }
            String responseBody;
            if (responseStream != null) {
                responseBody = readStream(responseStream);
            } else {
                responseBody = "";
            }
            builder.body(responseBody);
            return builder.build();
        } catch (Throwable error) {
            // Because Throwable is caught, runtime errors are also turned into an IOException. One
            // example is Response.Builder refusing a null response message.
            MRGSLog.error(error.getMessage(), error);
            throw new IOException(error.getMessage(), error);
        } finally {
            try {
                StreamUtils.close(responseStream);
                cnn.disconnect();
            } catch (Exception error2) {
                MRGSLog.error(error2.getMessage(), error2);
            }
        }
    }

    private MediaType resolveMediaType(Request request) {
        Request.RequestBody body = request.getBody();
        if (body == null || body.getContentType() == null) {
            return request.getMediaType();
        }
        return body.getContentType();
    }


    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        HttpURLConnection connection = openConnection(request, chain.connectTimeoutMillis(), chain.readTimeoutMillis());
        addHeaders(connection, request);
        return dispatch(connection, request);
    }

    /**
     * Public entry point that takes a connection that is already open and has its headers set. GET
     * and DELETE use TEXT_PLAIN. POST uses the body's own content type, or the request's media
     * type when the body has none. Any other method fails before anything is sent.
     */
    public Response dispatch(HttpURLConnection connection, Request request) throws IOException {
        MediaType mediaType;
        switch (request.getMethod()) {
            case GET: // no break
            case DELETE:
                mediaType = MediaType.TEXT_PLAIN;
                break;
            case POST:
                mediaType = resolveMediaType(request);
                break;
            default:
                throw new IOException("Unknown request method: " + request.getMethod());
        }
        return performRequest(connection, request, mediaType);
    }

}
