/*
 * Token lifecycle contract used by AuthInterceptor: check, refresh, read and clear.
 */
package ru.pelraro.mrgservice.internal.auth;

import java.io.IOException;

public interface TokenProvider {
    boolean isValid();
    boolean needsRefresh();
    AccessToken refresh() throws IOException;
    String getAccessToken();
    void clearToken();
}
