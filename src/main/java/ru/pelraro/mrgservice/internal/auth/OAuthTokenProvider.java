/*
 * Keeps one client-credentials access token in memory, fetched by posting client_id, client_secret
 * and grant_type as a form body to the token URL from UrlProvider. Expiry is judged in seconds
 * since boot: isValid and needsRefresh compare receivedAt + expiresIn with the current time, and
 * clearToken drops the token so the next isValid is false. refresh takes no lock itself;
 * AuthInterceptor serializes calls to it by locking on the provider.
 */
package ru.pelraro.mrgservice.internal.auth;

import android.os.SystemClock;

import java.io.IOException;

import ru.pelraro.mrgservice.AppUtils;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.internal.UrlProvider;
import ru.pelraro.mrgservice.internal.api.ApiConfig;
import ru.pelraro.mrgservice.internal.api.MediaType;
import ru.pelraro.mrgservice.internal.api.Request;
import ru.pelraro.mrgservice.internal.api.Response;

public class OAuthTokenProvider implements TokenProvider {

    private final ApiConfig requestBuilder = new ApiConfig();
    private final String clientId;
    private final String clientSecret;
    private final UrlProvider httpConfig;
    private AccessToken token = null;

    public OAuthTokenProvider(String clientId, String clientSecret, UrlProvider httpConfig) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.httpConfig = httpConfig;
    }

    @Override
    public void clearToken() {
        this.token = null;
    }

    @Override
    public boolean isValid() {
        // Read once: another request may clear the token meanwhile.
        AccessToken token = this.token;
        if (token == null) return false;
        int currentTime = (int) (SystemClock.elapsedRealtime() / 1000);
        int expiresAt = token.receivedAt + token.expiresIn;
        // Example: receivedAt 1000 and expiresIn 3600 give expiresAt 4600, so the token is valid
        // through second 4600 and invalid from 4601.
        return expiresAt - currentTime >= 0;
    }

    @Override
    public boolean needsRefresh() {
        AccessToken token = this.token;
        if (token == null) return true;
        int currentTime = (int) (SystemClock.elapsedRealtime() / 1000);
        int expiresAt = token.receivedAt + token.expiresIn;
        // With the same numbers this turns true from second 4300, so a token can be valid and due
        // for refresh at once; a null token always needs one.
        return expiresAt - currentTime <= 300; // 5 minutes
    }

    @Override
    public AccessToken refresh() throws IOException {
        MRGSMap params = new MRGSMap();
        params.put("client_id", clientId);
        params.put("client_secret", clientSecret);
        params.put("grant_type", "client_credentials");
        Request.RequestBody body = Request.RequestBody
                .createFromString(MediaType.APPLICATION_FORM, AppUtils.toQueryString(params, null));

        Request.Builder b = new Request.Builder();
        b.url(httpConfig.getTokenUrl());
        b.post(body);
        Request request = b.build();

        Response response = requestBuilder.newCall(request).execute();

        // The field is assigned only after parsing succeeds, so a failed refresh leaves the
        // previous token in place; any parse error reaches the caller as IOException.
        try {
            this.token =  new AccessToken(response.getBody());
            return this.token;
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    public String getAccessToken() {
        // Null when no token is held, including right after clearToken.
        AccessToken token = this.token;
        return token != null ? token.accessToken : null;
    }
}
