/*
 * Implements both analytics interfaces in one instance. Every event path, including Google,
 * Samsung and Huawei purchases, ends in sendEvent with a name and a map. That method drops events
 * until MRGSAnalyticsModule calls markStarted(), and after that sends them to AppsFlyerLib with
 * the SDK's app context.
 */
package ru.pelraro.mrgservice.analytics.internal;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.analytics.MRGSAnalytics;
import ru.pelraro.mrgservice.internal.MRGServiceImpl;

/**
 * AppsFlyer as the SDK uses it: events and validated purchases go to it once the analytics
 * module has started it; before, they are dropped with a log line.
 */
public final class MRGSAnalyticsImpl extends MRGSAnalytics implements MRGSAnalytics.AppsFlyer {
    public static final MRGSAnalyticsImpl INSTANCE = new MRGSAnalyticsImpl();

    /**
     * Marked volatile so the flag set during the module's start is seen by the threads that send
     * events.
     */
    private volatile boolean started;

    void markStarted() {
        started = true;
    }

    @Override
    public AppsFlyer getAppsFlyer() {
        return this;
    }

    @Override
    public String getAppsFlyerId() {
        return ((MRGServiceImpl) MRGService.getInstance()).getAppsFlyerId();
    }

    @Override
    public void sendEvent(String eventName, Map<String, Object> values) {
        if (!started) {
            MRGSLog.d("MRGSAnalytics AppsFlyer is not started, event dropped: " + eventName);
            return;
        }
        AppsFlyerLib.getInstance().logEvent(MRGService.getAppContext(), eventName, values);
    }

    @Override
    public void sendEvent(String eventName, String value) {
        Map<String, Object> values = new HashMap<>();
        // A null or empty value gives an empty map, so the event is still sent, just without
        // values.
        if (value != null && !value.isEmpty()) {
            values.put("value", value);
        }
        sendEvent(eventName, values);
    }

    /** A Google purchase: product, price and currency from the SKU details. */
    public void trackPurchaseWithReceipt(String skuDetails, String purchaseData, String signature, int quantity) {
        try {
            JSONObject sku = new JSONObject(skuDetails);
            Map<String, Object> values = new HashMap<>();
            values.put("af_content_id", sku.optString("productId"));
            // Converts micros to units and multiplies by the quantity: 990000 micros with quantity
            // 2 gives 0.99 × 2 = 1.98. A missing price reads as 0, so the revenue becomes 0 and
            // the event is still sent.
            values.put("af_revenue", sku.optLong("price_amount_micros") / 1000000.0 * quantity);
            values.put("af_currency", sku.optString("price_currency_code"));
            values.put("af_quantity", quantity);
            sendEvent("af_purchase", values);
        } catch (JSONException e) {
            // Only SKU details that fail to parse as JSON reach this point; the failure is logged
            // and no event is sent.
            MRGSLog.error("MRGSAnalytics purchase not tracked: " + e.getMessage());
        }
    }

    public void trackSamsungPurchase(MRGSMap purchase) {
        sendStorePurchase(purchase);
    }

    public void trackHuaweiPurchase(MRGSMap purchase) {
        sendStorePurchase(purchase);
    }

    /** Another store's purchase: its values as the store gave them. */
    private void sendStorePurchase(MRGSMap purchase) {
        Map<String, Object> values = new HashMap<>();
        // Keys become strings through String.valueOf, and values pass to AppsFlyer unchanged.
        for (Map.Entry<Object, Object> entry : purchase.entrySet()) {
            values.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        sendEvent("af_purchase", values);
    }
}
