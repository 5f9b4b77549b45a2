/*
 * Forwards each server reply to a purchase-receipt transfer to MRGSAnalyticsImpl, unless the
 * purchase was already reported. onLoaded parses the reply and drops it if it has no action, has
 * an errorText, or wasPurchaseSent says it needs no tracking. It then takes the SENDING_PARAMS map
 * from the request params and tries the Google, Samsung and Huawei handlers in that order. A
 * handler returns true once it finds its store's data and tracks it, which ends the chain. If no
 * handler matches, the params are logged as an error.
 */
package ru.pelraro.mrgservice.analytics.internal;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.analytics.MRGSAnalytics;
import ru.pelraro.mrgservice.internal.MRGSTransferManager;
import ru.pelraro.mrgservice.utils.MRGSJson;
import ru.pelraro.mrgservice.utils.StringUtils;

final class PurchaseAnalyticsHandler implements MRGSTransferManager.TransferListener {

    /**
     * All three values must be non-empty. The first empty one is logged and fails the check, so
     * the values after it are not examined.
     */
    private boolean isValidPurchaseParams(String idProduct, String orderJSON, String signature) {
        if (StringUtils.isEmpty(idProduct)) {
            MRGSLog.vp("MRGSAnalyticsModule:checkPurchaseParams error: skuDetails is empty");
            return false;
        }
        if (StringUtils.isEmpty(orderJSON)) {
            MRGSLog.vp("MRGSAnalyticsModule:checkPurchaseParams error: purchaseData is empty");
            return false;
        }
        if (StringUtils.isEmpty(signature)) {
            MRGSLog.vp("MRGSAnalyticsModule:checkPurchaseParams error: dataSignature is empty");
            return false;
        }
        return true;
    }


    /**
     * Returns true when the reply needs no tracking. A missing status becomes -1 and counts as
     * sent. For a status of 0 or more, an isFirstClientValidation key alone decides: {status:1,
     * isFirstClientValidation:true} gives false, so the purchase is tracked. Without that key,
     * {status:0} gives false and {status:2} gives true.
     */
    private boolean wasPurchaseSent(MRGSMap response) {
        int status = (Integer) response.get("status", -1);
        MRGSLog.vp("MRGSAnalytics status: " + status);
        if (status >= 0) {
            if (response.containsKey("isFirstClientValidation")) {
                boolean isFirstClientValidation = (Boolean) response.get("isFirstClientValidation", Boolean.FALSE);
                MRGSLog.vp("MRGSAnalytics isFirstClientValidation: " + isFirstClientValidation);
                return !isFirstClientValidation;
            }
            return status != 0;
        } else {
            return true;
        }
    }

    /**
     * Quantity defaults to 1 when it is absent. If any of the three strings is empty this returns
     * false, and onLoaded tries the next store.
     */
    private boolean handleGooglePurchase(MRGSMap params) {
        String purchaseData = (String) params.get("GOOGLE_DATA");
        String dataSignature = (String) params.get("GOOGLE_SIGNATURE");
        String skuDetails = (String) params.get("GOOGLE_ITEM");
        int quantity = (Integer) params.get("quantity", 1);
        if (isValidPurchaseParams(skuDetails, purchaseData, dataSignature)) {
            ((MRGSAnalyticsImpl) MRGSAnalytics.getInstance()).trackPurchaseWithReceipt(skuDetails, purchaseData, dataSignature, quantity);
            return true;
        }
        return false;
    }

    /**
     * Matches whenever a SAMSUNG_ITEM map is present, and passes that map on as it is.
     */
    private boolean handleSamsungPurchase(MRGSMap params) {
        MRGSMap samsungParams = (MRGSMap) params.get("SAMSUNG_ITEM");
        if (samsungParams != null) {
            ((MRGSAnalyticsImpl) MRGSAnalytics.getInstance()).trackSamsungPurchase(samsungParams);
            return true;
        }
        return false;
    }

    private boolean handleHuaweiPurchase(MRGSMap params) {
        MRGSMap huaweiParams = (MRGSMap) params.get("HUAWEI_ITEM");
        if (huaweiParams != null) {
            ((MRGSAnalyticsImpl) MRGSAnalytics.getInstance()).trackHuaweiPurchase(huaweiParams);
            return true;
        }
        return false;
    }

    // MRGSTransferManager.TransferListener
    // ====================================

    @Override
    public void onLoaded(String data, MRGSMap params) {
        // Without request params there is no SENDING_PARAMS to track, so the reply is not even
        // parsed.
        if (params == null) return;
        MRGSMap response = MRGSJson.mapWithString(data);
        if (response == null || response.valueForKey("action") == null) {
            return;
        }
        if (response.valueForKey("errorText") != null) {
            return;
        }
        if (wasPurchaseSent(response)) {
            MRGSLog.vp("MRGSAnalytics trackPurchase was sent before: " + response);
            return;
        }
        MRGSLog.vp("MRGSAnalytics trackPurchase: " + response);
        MRGSMap sendingParams = (MRGSMap) params.get("SENDING_PARAMS");
        if (sendingParams == null) {
            return;
        }
        // Order matters: a params map that holds both Google and Samsung data is tracked only as a
        // Google purchase.
        if (handleGooglePurchase(sendingParams)) {
            return;
        }
        if (handleSamsungPurchase(sendingParams)) {
            return;
        }
        if (handleHuaweiPurchase(sendingParams)) {
            return;
        }
        MRGSLog.error("MRGSAnalytics unknown params: " + sendingParams);
    }

    @Override
    public void onError(MRGSMap data, String method, MRGSMap params) {
        // ignored
    }
}
