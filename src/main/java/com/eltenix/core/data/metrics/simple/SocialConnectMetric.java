/*
 * Social connect metric with code "sc". The network name is sent as a value and also kept for
 * getNetwork.
 */
package com.eltenix.core.data.metrics.simple;

import com.eltenix.core.data.metrics.Metric;

public final class SocialConnectMetric extends Metric {
    private static final long serialVersionUID = 1L;

    private final String network;

    public SocialConnectMetric(String network) {
        super("Social Connect", "sc");
        this.network = network;
        putValue("network", network);
    }

    public String getNetwork() {
        return network;
    }
}
