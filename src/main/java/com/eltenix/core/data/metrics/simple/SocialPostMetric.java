/*
 * Social post metric with code "sp". The network name is sent as a value and also kept for
 * getNetwork.
 */
package com.eltenix.core.data.metrics.simple;

import com.eltenix.core.data.metrics.Metric;

public final class SocialPostMetric extends Metric {
    private static final long serialVersionUID = 1L;

    private final String network;

    public SocialPostMetric(String network) {
        super("Social Post", "sp");
        this.network = network;
        putValue("network", network);
    }

    public String getNetwork() {
        return network;
    }
}
