/*
 * Keep-alive metric with code "al". It has no fields beyond the creation timestamp.
 */
package com.eltenix.core.data.metrics.simple;

import com.eltenix.core.data.metrics.Metric;

/**
 * Sent by the alive timer; a batch that holds one is not re-queued after a failed send.
 */
public final class AliveMetric extends Metric {
    private static final long serialVersionUID = 1L;

    public AliveMetric() {
        super("Alive", "al");
    }
}
