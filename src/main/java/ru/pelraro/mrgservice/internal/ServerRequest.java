/*
 * Subclasses fill header and body; build pairs them under "GET" and "POST", the layout that
 * MRGServiceImpl.requestAction reads the action from.
 */
package ru.pelraro.mrgservice.internal;

import ru.pelraro.mrgservice.MRGSMap;

/**
 * A request to the service's server: the header goes into the URL query (GET, with "action"), the
 * body into the POST part.
 */
public abstract class ServerRequest {
    protected final MRGSMap header = new MRGSMap();
    protected final MRGSMap body = new MRGSMap();

    protected MRGSMap build() {
        MRGSMap params = new MRGSMap();
        params.put("GET", header);
        params.put("POST", body);
        return params;
    }
}
