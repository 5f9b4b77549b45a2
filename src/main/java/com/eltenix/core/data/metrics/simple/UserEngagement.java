/*
 * Engagement metric with code "ue". Its "duration" value is the given number of seconds.
 */
package com.eltenix.core.data.metrics.simple;

import com.eltenix.core.data.metrics.Metric;

public final class UserEngagement extends Metric {
    private static final long serialVersionUID = 1L;

    public UserEngagement(long seconds) {
        super("User Engagement", "ue");
        putValue("duration", seconds);
    }
}
