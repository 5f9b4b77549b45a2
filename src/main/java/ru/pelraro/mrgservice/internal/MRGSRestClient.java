/*
 * Sends one HTTP GET, POST or DELETE request through HttpURLConnection and keeps the result in
 * fields. A caller creates it with a URL, adds headers and params, calls performRequest, then
 * reads the code, message and body. performRequest picks a performX method, which opens a
 * connection with the timeouts and optional SSL factory and hands it to execute. execute adds the
 * headers, writes the body through writeBody and reads the status. It reads the body only on 200,
 * into responseSink when one is set and into responseBody otherwise. The request lists and
 * response fields live on the instance, and responseHeaders keeps growing across calls unless an
 * unexpected error clears it.
 */
package ru.pelraro.mrgservice.internal;

import android.util.Log;
import android.util.Pair;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.internal.check.IntegrationChecker;
import ru.pelraro.mrgservice.utils.StreamUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class MRGSRestClient {

    /**
     * toString gives the Content-Type value; getContentType adds the boundary for MULTIPART.
     */
    public enum POSTType {
        PLAIN {
            @Override
            public String toString() {
                return "text/plain";
            }
        },
        FORM {
            @Override
            public String toString() {
                return "application/x-www-form-urlencoded";
            }
        },
        MULTIPART {
            @Override
            public String toString() {
                return "multipart/form-data; charset=utf-8";
            }
        }
    }

    /**
     * toString gives the exact token passed to setRequestMethod.
     */
    public enum RequestMethod {
        GET {
            @Override
            public String toString() {
                return "GET";
            }
        },
        POST {
            @Override
            public String toString() {
                return "POST";
            }
        },
        DELETE {
            @Override
            public String toString() {
                return "DELETE";
            }
        },
    }

    /**
     * Parsed again by each performX, so a malformed URL surfaces from performRequest as
     * MalformedURLException, which is an IOException.
     */
    private final String url;

    /**
     * Kept in insertion order; duplicate keys become repeated fields.
     */
    private final List<Pair<String, String>> postParams = new ArrayList<>();
    private final List<Pair<String, String>> requestHeaders = new ArrayList<>();
    /**
     * Pairs of part name and file path, read by writeFiles.
     */
    private final List<Pair<String, String>> files = new ArrayList<>();

    /**
     * When present, a 200 body is copied into it and responseBody is left unset.
     */
    private Optional<OutputStream> responseSink = Optional.empty();

    private String responseMessage;

    private String responseBody;
    private int responseCode;
    /**
     * Appended to by every execute; cleared only after an unexpected error.
     */
    private List<Pair<String, String>> responseHeaders = new ArrayList<>();

    /**
     * In milliseconds, as HttpURLConnection expects: 30 s to connect, 35 s per read.
     */
    private int connectTimeout = 30 * 1000;
    private int readTimeout = 35 * 1000;
    /**
     * Applied only to https URLs.
     */
    private Optional<SSLSocketFactory> sslSocketFactory = Optional.empty();

    /**
     * Fixed per instance, so the Content-Type header and every part delimiter in the body carry
     * the same value.
     */
    private final String boundary = "mrgsclient-" + System.currentTimeMillis();

    public MRGSRestClient(String url) {
        this.url = url;
    }

    /**
     * Without params or files nothing is written and no Content-Type is sent. PLAIN (GET and
     * DELETE) writes no body either, so the request keeps its method.
     */
    private void writeBody(HttpURLConnection urlConnection, POSTType type) throws IOException {
        boolean hasParams = postParams.size() > 0 || files.size() > 0;

        if (!hasParams || type == POSTType.PLAIN) {
            return;
        }

        DataOutputStream outputStream = null;

        urlConnection.setDoOutput(true);
        // Must come before getOutputStream, which connects; request properties cannot be added
        // after that.
        urlConnection.addRequestProperty("Content-Type", getContentType(type));

        try {
            outputStream = new DataOutputStream(urlConnection.getOutputStream());

            switch (type) {
                case FORM:
                    writeFormBody(outputStream);
                    break;
                case MULTIPART:
                    writeMultipartBody(outputStream);
                    break;
            }

        } catch (IOException e) {
            // A write failure fails the request, which is not sent with a partial body.
            MRGSLog.error("Error adding POST body", e);
            throw e;
        } finally {
            if (outputStream != null) {
                try {
                    // Flushed before close so buffered bytes reach the connection.
                    outputStream.flush();
                    outputStream.close();
                } catch (IOException e) {
                    MRGSLog.error(e);
                }
            }
        }
    }

    /**
     * Writes key=value pairs joined by &, exactly as given with no encoding: [(a,1),(b,2)] gives
     * a=1&b=2. With no params it writes nothing.
     */
    private void writeFormBody(DataOutputStream outputStream) throws IOException {
        final Iterator<Pair<String, String>> iterator = postParams.iterator();

        if (iterator.hasNext()) {
            Pair<String, String> param = iterator.next();

            outputStream.writeBytes(param.first);

            // The first key is written above; each pass writes =value, then &key for the next
            // pair.
            while (true) {
                outputStream.writeBytes("=");
                outputStream.writeBytes(param.second);

                if (!iterator.hasNext()) {
                    break;
                }

                param = iterator.next();
                outputStream.writeBytes("&");
                outputStream.writeBytes(param.first);
            }
        }
    }

    private void writeMultipartBody(DataOutputStream outputStream) throws IOException {
        writeParams(outputStream);
        writeFiles(outputStream);

        // The closing delimiter adds two trailing dashes after the boundary.
        outputStream.writeBytes("--" + boundary + "--\r\n");
    }

    /**
     * readLine drops line breaks, so multi-line bodies are joined with no separator. Uses the
     * default charset. A read error fails the request, not a truncated body, and the stream is
     * always closed.
     */
    private static String readStream(InputStream is) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;

        try {
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

        } catch (IOException e) {
            Log.e("MRGService", e.getMessage(), e);
            throw e;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.e("MRGService", e.getMessage(), e);
            }
        }

        // trim drops leading and trailing whitespace from the joined text.
        return sb.toString().trim();
    }

    private HttpURLConnection openConnection(final URL url) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Copies the process-wide follow-redirects setting onto this connection, as that setting
        // stands when the connection opens.
        final boolean globalFollowRedirects = HttpURLConnection.getFollowRedirects();
        connection.setInstanceFollowRedirects(globalFollowRedirects);
        return connection;
    }

    private String getContentType(POSTType type) {
        switch (type) {
            case MULTIPART:
                // E.g. multipart/form-data; charset=utf-8;boundary=mrgsclient-<millis>.
                return type.toString() + ";boundary=" + boundary;
            default:
                return type.toString();
        }
    }

    private HttpURLConnection createConnection(final URL url) throws IOException {
        final HttpURLConnection connection = openConnection(url);

        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setUseCaches(false);
        connection.setDoInput(true);

        // For an https URL, openConnection returns an HttpsURLConnection, so the cast holds.
        if ("https".equals(url.getProtocol()) && sslSocketFactory.isPresent()) {
            HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
            httpsConnection.setSSLSocketFactory(sslSocketFactory.get());
        }

        return connection;
    }

    /**
     * DELETE and GET use PLAIN, so params and files are never sent with them.
     */
    private void performDelete(RequestMethod method) throws IOException {
        final URL serverUrl = new URL(url);
        final HttpURLConnection connection = createConnection(serverUrl);

        connection.setRequestMethod(method.toString());
        POSTType type = POSTType.PLAIN;

        execute(connection, type);
    }

    private void performGet(RequestMethod method) throws IOException {
        final URL serverUrl = new URL(url);
        final HttpURLConnection connection = createConnection(serverUrl);

        connection.setRequestMethod(method.toString());
        POSTType type = POSTType.PLAIN;

        execute(connection, type);
    }

    /**
     * The only path that writes a body; performRequest always passes MULTIPART.
     */
    private void performPost(RequestMethod method, POSTType type) throws IOException {
        final URL serverUrl = new URL(url);
        final HttpURLConnection connection = createConnection(serverUrl);

        connection.setRequestMethod(method.toString());

        execute(connection, type);
    }

    private void execute(HttpURLConnection connection, POSTType type) throws IOException {
        MRGSLog.vp("MRGSRestClient performRequest: " + connection.getURL());

        // Headers go on before writeBody, because getOutputStream connects and request properties
        // cannot be added after that.
        for (Pair<String, String> header : requestHeaders) {
            connection.addRequestProperty(header.first, header.second);
        }

        InputStream inputStream = null;

        try {
            writeBody(connection, type);

            // Sends the request if writeBody has not already connected, then waits for the status
            // line.
            responseCode = connection.getResponseCode();

            // HttpURLConnection reports -1 when the response is not valid HTTP.
            if (responseCode == -1) {
                throw new IOException("Could not retrieve response code from HttpUrlConnection.");
            }

            responseMessage = connection.getResponseMessage();

            // Only a 200 reads a body. Any other code, 201 or 404 alike, leaves responseBody at
            // its earlier value, which is null on a new instance.
            if (responseCode == 200) {
                IntegrationChecker.getInstance().markResponseBasedRequest();
                inputStream = connection.getInputStream();
            }

            if (inputStream != null) {
                if (responseSink.isPresent()) {
                    StreamUtils.copy(inputStream, responseSink.get());
                } else {
                    responseBody = readStream(inputStream);
                }
            }

            // The status line comes back under a null key and is skipped. Only the first value for
            // each name is kept, so of two Set-Cookie headers only one is stored.
            for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                if (entry.getKey() != null) {
                    final Pair<String, String> header = new Pair<>(entry.getKey(), entry.getValue().get(0));
                    responseHeaders.add(header);
                }
            }

        } catch (SocketTimeoutException e) {
            // A timeout reaches the caller, as performRequest's IOException.
            throw e;
        } catch (IOException e) {
            // So does an I/O error, so a cut exchange never reads as a response.
            throw e;
        } catch (Throwable t) {
            // Unexpected errors clear the body and headers. Timeouts and I/O errors above are
            // thrown to the caller.
            MRGSLog.error(t.getMessage(), t);
            responseBody = null;
            responseHeaders.clear();
        } finally {
            // Runs on every path, so the stream is closed and the connection released even when an
            // exception is rethrown.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                connection.disconnect();
            } catch (Exception e) {
                MRGSLog.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Each file becomes an octet-stream part named by its key, with the last path segment as
     * filename. A file that cannot be opened fails the request.
     */
    private void writeFiles(DataOutputStream outputStream) throws IOException {
        for (Pair<String, String> entry : files) {
            final String key = entry.first;
            final File file = new File(entry.second);

            // Opened before the part headers are written, so a missing file throws before any
            // bytes of its part go out.
            BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file));

            outputStream.writeBytes("--" + boundary + "\r\n");
            outputStream.writeBytes("Content-Disposition: form-data; name=\""
                    + key + "\"; filename=\""
                    + file.getName() + "\"" + "\r\n");
            outputStream.writeBytes("Content-Type: application/octet-stream" + "\r\n");
            outputStream.writeBytes("\r\n");

            try {
                StreamUtils.copy(inputStream, outputStream);
            } finally {
                inputStream.close();
            }

            // A CRLF ends the file data before the next delimiter.
            outputStream.writeBytes("\r\n");
        }
    }

    /**
     * Each param becomes one part: a delimiter, a Content-Disposition line with the name, a blank
     * line, then the value and a CRLF.
     */
    private void writeParams(DataOutputStream outputStream) throws IOException {
        Iterator<Pair<String, String>> iterator = postParams.iterator();

        while (iterator.hasNext()) {
            final Pair<String, String> param = iterator.next();
            outputStream.writeBytes("--" + boundary + "\r\n");
            outputStream.writeBytes("Content-Disposition: form-data; name=\"" + param.first + "\"" + "\r\n");
            outputStream.writeBytes("\r\n");
            outputStream.writeBytes(param.second + "\r\n");
        }
    }

    /**
     * Duplicates are kept, and each is sent through addRequestProperty, so one name can carry
     * several values.
     */
    public void addHeader(String key, String value) {
        requestHeaders.add(new Pair<>(key, value));
    }

    public void addParam(String key, String value) {
        postParams.add(new Pair<>(key, value));
    }

    /**
     * POST always sends multipart. IOException reaches the caller from URL parsing, opening the
     * connection, or a failure during the exchange (a timeout, or a body not written or read
     * whole). Otherwise check getResponseCode.
     */
    public void performRequest(RequestMethod method) throws IOException {
        // The default branch is never reached, because all three methods are handled.
        switch (method) {
            case GET:
                performGet(method);
                break;
            case POST:
                performPost(method, POSTType.MULTIPART);
                break;
            case DELETE:
                performDelete(method);
                break;
            default:
                break;
        }
    }

    /**
     * Null until a request gets a status; after that it holds the reason phrase, e.g. OK for 200.
     */
    public String getResponseMessage() {
        return responseMessage;
    }

    public String getResponseBody() {
        return responseBody;
    }

    /**
     * 0 before any request. It is set before the body is read, so it holds the status even when
     * reading the body fails.
     */
    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Read only when a connection is created, so a change affects later requests only.
     */
    public void setConnectTimeout(int timeoutMs) {
        connectTimeout = timeoutMs;
    }

    public void setReadTimeout(int timeoutMs) {
        readTimeout = timeoutMs;
    }
}
