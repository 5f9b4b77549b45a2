/*
 * Referral metric with code "rf". It stores each given referral property under its enum name in
 * lower case.
 */
package com.eltenix.core.data.metrics;

import com.eltenix.core.data.consts.ReferralProperty;

import java.util.HashMap;
import java.util.Map;

public final class ReferralMetric extends Metric {
    private static final long serialVersionUID = 1L;

    public ReferralMetric(HashMap<ReferralProperty, String> referrals) {
        super("Referral", "rf");
        for (Map.Entry<ReferralProperty, String> referral : referrals.entrySet()) {
            // The no-argument toLowerCase uses the default locale. A null referral value is stored
            // as null.
            putValue(referral.getKey().name().toLowerCase(), referral.getValue());
        }
    }
}
