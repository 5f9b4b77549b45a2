/*
 * Parses a token-endpoint JSON reply into the token string and its lifetime in seconds, and stamps
 * it with whole seconds since boot so that expiry can be computed as receivedAt + expiresIn.
 */
package ru.pelraro.mrgservice.internal.auth;

import android.os.SystemClock;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("CanBeFinal")
final class AccessToken {
    public final String accessToken;
    public final int expiresIn;

    final int receivedAt;

    public AccessToken(String data) throws JSONException {
        JSONObject root = new JSONObject(data);
        this.accessToken = root.optString("access_token");
        // the remaining fields are read but not kept; a missing "access_token_expire" fails parsing
        root.optString("token_type");
        root.optString("scope");
        // optInt yields 0 when expires_in is absent or not a number.
        this.expiresIn = root.optInt("expires_in");
        root.getInt("access_token_expire");
        this.receivedAt = (int) (SystemClock.elapsedRealtime() / 1000);
    }
}
