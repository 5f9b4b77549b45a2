/*
 * Holds the three strings of one Google Play purchase. Only google(...) can create one, and
 * MRGSMetrics reads the package-private fields to build its request.
 */
package ru.pelraro.mrgservice;

/**
 * A purchase to check on the server: Google Play's SKU details, purchase data and signature.
 */
public final class MRGSPurchaseEvent {
    final String skuDetails;
    final String purchaseData;
    final String signature;

    private MRGSPurchaseEvent(String skuDetails, String purchaseData, String signature) {
        this.skuDetails = skuDetails;
        this.purchaseData = purchaseData;
        this.signature = signature;
    }

    public static MRGSPurchaseEvent google(String skuDetails, String purchaseData, String signature) {
        return new MRGSPurchaseEvent(skuDetails, purchaseData, signature);
    }
}
