/*
 * Adds a bearer Authorization header to each request passing through the chain, taking the token
 * from a shared TokenProvider. A token that is valid and not due for refresh is used without
 * locking. Otherwise threads serialize on the provider, refresh only when the token is no longer
 * valid, and fail with IOException if it is still not valid afterwards.
 */
package ru.pelraro.mrgservice.internal.auth;

import java.io.IOException;

import ru.pelraro.mrgservice.internal.api.Interceptor;
import ru.pelraro.mrgservice.internal.api.Request;
import ru.pelraro.mrgservice.internal.api.Response;

public final class AuthInterceptor implements Interceptor {

    private final TokenProvider tokenProvider;

    public AuthInterceptor(TokenProvider tokenProvider) {
        this.tokenProvider = tokenProvider;
    }

    private Response proceedWithToken(Chain chain) throws IOException {
        Request
                .Builder authenticatedRequest = chain.request().newBuilder();
        authenticatedRequest
                .addHeader("Authorization", "Bearer " + tokenProvider.getAccessToken());
        return chain.proceed(authenticatedRequest.build());
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        if (tokenProvider.isValid()) {
            if (!tokenProvider.needsRefresh()) {
                return proceedWithToken(chain);
            }
        }
        // Re-checking inside the lock lets threads that waited behind one refresh reuse its token
        // instead of each posting another token request.
        synchronized (tokenProvider) {
            if (!tokenProvider.isValid()) {
                tokenProvider.refresh();
            }
        }
        if (!tokenProvider.isValid()) throw new IOException("token is null");
        Response response = proceedWithToken(chain);
        // A token the server refuses as unauthorized is dropped so the next request refreshes.
        // This response still goes to the caller.
        if (response.getCode() == 401) {
            tokenProvider.clearToken();
        }
        return response;
    }
}
