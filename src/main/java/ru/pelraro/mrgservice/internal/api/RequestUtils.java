/*
 * Helpers for building and storing requests. They check byte ranges and timeouts, decide which
 * methods take a body, and convert requests to and from JSON, storing method and media type by
 * enum ordinal and the body as Base64.
 */
package ru.pelraro.mrgservice.internal.api;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestUtils {
    public static final byte[] EMPTY_BYTES = new byte[0];

    public static final Request.RequestBody EMPTY_REQUEST_BODY = Request.RequestBody.create(null, EMPTY_BYTES);

    public static void checkOffsetAndCount(long arrayLength, long offset, long count) {
        // OR-ing offset and count gives a negative number if either of them is negative. Example:
        // length 10, offset 4, count 6 passes, while count 7 fails because 10 - 4 < 7.
        if ((offset | count) < 0 || offset > arrayLength || arrayLength - offset < count) {
            throw new ArrayIndexOutOfBoundsException();
        }
    }

    public static int checkDuration(String name, long duration, TimeUnit unit) {
        if (duration < 0) {
            throw new IllegalArgumentException(name + " < 0");
        }
        Objects.requireNonNull(unit, "unit == null");
        long millis = unit.toMillis(duration);
        if (millis > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(name + " too large.");
        }
        // A positive duration below one millisecond, such as 500 microseconds, truncates to 0 and
        // is refused here instead of silently becoming 0.
        if (millis == 0 && duration > 0) {
            throw new IllegalArgumentException(name + " too small.");
        }
        return (int) millis;
    }

    public static Request requestFromJson(JSONObject json) throws MalformedURLException {
        URL url = new URL(json.optString("url"));
        // Enums are restored by ordinal, so reordering Method or MediaType changes the meaning of
        // saved requests. A missing key gives -1, and the array lookup then throws
        // ArrayIndexOutOfBoundsException.
        Method method = Method.values()[json.optInt("method", -1)];
        MediaType mediaType = MediaType.values()[json.optInt("media_type", -1)];
        boolean persistent = json.optBoolean("persistent", false);

        // "-1" marks an absent body, because requestToJson leaves the key out when there is no
        // body. A decoded body takes the stored media type as its content type.
        String bodyString = json.optString("body", "-1");
        Request.RequestBody body = null;
        if (!bodyString.equals("-1")) {
            body = Request.RequestBody.create(mediaType, Base64.decode(bodyString, Base64.DEFAULT));
        }
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.mediaType(mediaType);
        builder.method(method, body);
        builder.persistent(persistent);
        return builder.build();
    }

    public static boolean permitsRequestBody(String method) {
        return !(method.equals("GET") || method.equals("HEAD"));
    }

    public static boolean requiresRequestBody(String method) {
        return method.equals("POST");
    }

    public static JSONObject requestToJson(Request request) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        json.put("url", request.getUrl().toString());
        // A body keeps its own media type, which requestFromJson gives back to it.
        MediaType bodyType = request.getBody() != null ? request.getBody().getContentType() : null;
        json.put("media_type", (bodyType != null ? bodyType : request.getMediaType()).ordinal());
        json.put("method", request.getMethod().ordinal());
        json.put("persistent", request.persistent);
        if (request.getBody() != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            request.getBody().writeTo(out);
            json.put("body", Base64.encodeToString(out.toByteArray(), Base64.DEFAULT));
        }
        return json;
    }
}
