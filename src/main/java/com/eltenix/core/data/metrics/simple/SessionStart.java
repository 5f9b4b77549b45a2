/*
 * Session start metric with code "ss" that records the id of the new session.
 */
package com.eltenix.core.data.metrics.simple;

import com.eltenix.core.data.metrics.Metric;

public final class SessionStart extends Metric {
    private static final long serialVersionUID = 1L;

    public SessionStart(long sessionId) {
        super("Session Start", "ss");
        putValue("sessionId", sessionId);
    }
}
