/*
 * Builds server requests for purchases and hands metric codes to MetricsReporter. A request is an
 * MRGSMap whose "GET" part names the action, whose "POST" part holds the body, and whose
 * "SENDING_PARAMS" part carries data kept with the request. MRGSTransferManager.send takes it from
 * there.
 */
package ru.pelraro.mrgservice;

import ru.pelraro.mrgservice.internal.MRGSTransferManager;
import ru.pelraro.mrgservice.internal.check.IntegrationChecker;
import ru.pelraro.mrgservice.metrics.MetricEvent;
import ru.pelraro.mrgservice.metrics.MetricsReporter;

/**
 * Metrics of the app, sent through the REST pipeline, and purchases, checked on the server.
 */
public final class MRGSMetrics {

    /**
     * Sends "BankCheckReceipt"; the purchase's listeners read its data back from SENDING_PARAMS
     * when the server answers.
     */
    public static void addPurchase(MRGSPurchaseEvent purchase) {
        // This is marked before the request is built and sent, so the integration check sees
        // billing as used whatever happens to the request.
        IntegrationChecker.getInstance().markBillingApiUsed();
        MRGSMap post = new MRGSMap();
        post.put("billing", "google");
        post.put("skuDetails", purchase.skuDetails);
        post.put("purchaseData", purchase.purchaseData);
        post.put("dataSignature", purchase.signature);
        MRGSMap sendingParams = new MRGSMap();
        sendingParams.put("GOOGLE_ITEM", purchase.skuDetails);
        sendingParams.put("GOOGLE_DATA", purchase.purchaseData);
        sendingParams.put("GOOGLE_SIGNATURE", purchase.signature);
        // The quantity is always 1 for purchases built here.
        sendingParams.put("quantity", 1);
        sendingParams.put("SEND_NOW", true);
        MRGSMap params = new MRGSMap("GET", new MRGSMap("action", "BankCheckReceipt"));
        params.put("POST", post);
        params.put("SENDING_PARAMS", sendingParams);
        MRGSTransferManager.send(params);
    }

    public static void addMetric(String code) {
        // Each overload builds a MetricEvent from the code plus whichever of value, level and
        // object id it is given; fields not given keep the builder's defaults.
        MetricsReporter.getInstance().report(MetricEvent.builderForMetricCode(code).build());
    }

    public static void addMetric(String code, int value) {
        MetricsReporter.getInstance().report(MetricEvent.builderForMetricCode(code).setValue(value).build());
    }

    public static void addMetric(String code, int value, int level) {
        MetricsReporter.getInstance().report(MetricEvent.builderForMetricCode(code).setValue(value).setLevel(level).build());
    }

    public static void addMetric(String code, int value, int level, int objectId) {
        MetricsReporter.getInstance().report(MetricEvent.builderForMetricCode(code).setValue(value).setLevel(level)
                .setObjectId(objectId).build());
    }
}
