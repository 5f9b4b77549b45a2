package ru.pelraro.mrgservice.internal.api;

import java.io.IOException;

/**
 * A unit of work that can be executed.
 */
public interface Call {
    /**
     * Returns the response for this call, blocking until it is received.
     */
    Response execute() throws IOException;
}
