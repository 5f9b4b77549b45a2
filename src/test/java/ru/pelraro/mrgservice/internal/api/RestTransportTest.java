/*
 * Tests the HTTP layer against a loopback socket that answers once with fixed raw bytes, then
 * checks RequestParams.buildParams on a query string alone. A chunked body cut off before its last
 * chunk must make ConnectionInterceptor.dispatch throw IOException, and MRGSRestClient's GET with
 * a parameter must send exactly GET and the bare path.
 */
package ru.pelraro.mrgservice.internal.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.pelraro.mrgservice.internal.MRGSRestClient;
import ru.pelraro.mrgservice.internal.support.RequestParams;

@RunWith(RobolectricTestRunner.class)
public class RestTransportTest {

    /** Answers one request on the socket with the raw reply, then closes; gives the request line. */
    private static CompletableFuture<String> answerOnce(ServerSocket socket, String reply) {
        // Accepting runs on another thread so the test thread can connect meanwhile; an
        // IOException completes the future exceptionally.
        return CompletableFuture.supplyAsync(() -> {
            try (Socket client = socket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
                String requestLine = in.readLine();
                // Drops header lines up to the blank line that ends them, or up to end of stream;
                // any request body is left unread.
                for (String line = requestLine; line != null && !line.isEmpty(); line = in.readLine()) {
                }
                client.getOutputStream().write(reply.getBytes(StandardCharsets.US_ASCII));
                return requestLine;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    @Test
    public void aBodyCutOffMidReadFailsTheRequest() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String url = "http://127.0.0.1:" + socket.getLocalPort() + "/v1/key/flush";
            // One 5-byte chunk, hello, but no zero-length last chunk, so the client meets end of
            // stream mid-body once the socket closes.
            answerOnce(socket, "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n");
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            assertThrows(IOException.class, () -> new ConnectionInterceptor().dispatch(connection, new Request.Builder().url(url).build()));
        }
    }

    @Test
    public void aGetWithParamsStaysAGet() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CompletableFuture<String> requestLine = answerOnce(socket, "HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok");
            MRGSRestClient client = new MRGSRestClient("http://127.0.0.1:" + socket.getLocalPort() + "/main");
            client.addParam("key", "value");
            client.performRequest(MRGSRestClient.RequestMethod.GET);
            // The bare path shows the added param went into no query string; the 10-second wait
            // keeps a failure from hanging the run.
            assertEquals("GET /main HTTP/1.1", requestLine.get(10, TimeUnit.SECONDS));
            assertEquals("ok", client.getResponseBody());
        }
    }

    @Test
    public void queryParamsWithoutAValueAreKeptEmpty() {
        // The params entry holds a map per method; in its GET map, a with no equals sign and b
        // with nothing after it both give the empty string.
        Map<?, ?> params = (Map<?, ?>) RequestParams.buildParams(new Request.Builder().url("http://127.0.0.1:9/v1/key/flush?a&b=&c=1").build()).get("params");
        Map<?, ?> get = (Map<?, ?>) params.get("GET");
        assertEquals("", get.get("a"));
        assertEquals("", get.get("b"));
        assertEquals("1", get.get("c"));
    }
}
