/*
 * Gives readers the current session's id; AppConfigImpl sets it at each start.
 */
package ru.pelraro.mrgservice.internal;

/**
 * The app's current session: the session id is the start time in seconds.
 */
public interface AppSession {
    long getSessionId();
}
