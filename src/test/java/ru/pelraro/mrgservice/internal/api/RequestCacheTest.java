/*
 * Checks that requests saved by one RequestCache are loaded by another in the same order, with
 * URL, method, persistence flag, body media type and body bytes intact. MRGService's setAppContext
 * is first called by reflection with the Robolectric application, before any cache is made.
 */
package ru.pelraro.mrgservice.internal.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.mrgservice.MRGService;

@RunWith(RobolectricTestRunner.class)
public class RequestCacheTest {

    /**
     * Writes a body into an in-memory stream, so bodies are compared by their bytes rather than by
     * identity.
     */
    private static byte[] bytes(Request.RequestBody body) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        body.writeTo(out);
        return out.toByteArray();
    }

    @Test
    public void savedRequestsComeBackEqualWithTheirBodyMediaType() throws Exception {
        java.lang.reflect.Method setContext = MRGService.class.getDeclaredMethod("setAppContext", android.content.Context.class);
        setContext.setAccessible(true);
        setContext.invoke(null, RuntimeEnvironment.getApplication());
        // A persistent POST with a JSON body and a GET with no body, so both kinds make the round
        // trip.
        Request json = new Request.Builder().url("http://127.0.0.1:9/v1/key/metrics")
                .post(Request.RequestBody.createFromString(MediaType.APPLICATION_JSON, "[{\"code\":1}]"))
                .persistent(true).build();
        Request get = new Request.Builder().url("http://127.0.0.1:9/v1/key/flush").build();

        // Separate instances save and load, so the check does not rest on state held by one
        // object.
        new RequestCache().saveRequests(Arrays.asList(json, get));
        List<Request> loaded = new RequestCache().loadRequests();

        assertEquals(2, loaded.size());
        assertEquals(json.getUrl(), loaded.get(0).getUrl());
        assertEquals(json.getMethod(), loaded.get(0).getMethod());
        assertTrue(loaded.get(0).isPersistent());
        assertEquals(MediaType.APPLICATION_JSON, loaded.get(0).getBody().getContentType());
        assertArrayEquals(bytes(json.getBody()), bytes(loaded.get(0).getBody()));
        assertEquals(Method.GET, loaded.get(1).getMethod());
    }
}
