/*
 * Keys of ReferralMetric, which lower-cases each name, so Campaign is sent as "campaign".
 */
package com.eltenix.core.data.consts;

/**
 * Attribution properties of a referral, sent under their lower-case names.
 */
public enum ReferralProperty {
    Source, Medium, Campaign, Content, Term
}
