/*
 * Lifecycle module that starts the Firebase analytics sender and reports Google Play purchases to
 * it. init enables Firebase in the integration checker, initializes the shared sender with the app
 * context and subscribes to BankCheckReceipt transfers. onActivityStarted asks the sender to
 * report session time. onLoaded filters replies the same way the analytics purchase handler does.
 * It sends a purchase only when the Google item, data and signature are all non-empty, adding the
 * amount and the first-payment flag from the reply.
 */
package ru.pelraro.mrgservice.firebase.internal;

import android.app.Activity;

import ru.pelraro.mrgservice.MRGSExternalSDKParams;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.MRGServiceParams;
import ru.pelraro.mrgservice.firebase.MRGSFirebaseAnalytics;
import ru.pelraro.mrgservice.internal.MRGSLifecycleModule;
import ru.pelraro.mrgservice.internal.MRGSModules;
import ru.pelraro.mrgservice.internal.MRGSTransferManager;
import ru.pelraro.mrgservice.internal.MRGServiceImpl;
import ru.pelraro.mrgservice.internal.check.IntegrationChecker;
import ru.pelraro.mrgservice.utils.MRGSJson;
import ru.pelraro.mrgservice.utils.StringUtils;

final class MRGSFirebaseModule extends MRGSLifecycleModule implements MRGSTransferManager.TransferListener {

    /**
     * Stays null until init succeeds and is reset to null when init fails, so onActivityStarted
     * checks it before use.
     */
    private FirebaseAnalyticsSender firebaseAnalytics;

    private boolean isValidPurchaseParams(String skuDetails, String purchaseData, String dataSignature) {
        if (StringUtils.isEmpty(skuDetails)) {
            MRGSLog.vp("MRGSFirebaseModule:checkPurchaseParams error: skuDetails is empty");
            return false;
        }
        if (StringUtils.isEmpty(purchaseData)) {
            MRGSLog.vp("MRGSFirebaseModule:checkPurchaseParams error: purchaseData is empty");
            return false;
        }
        if (StringUtils.isEmpty(dataSignature)) {
            MRGSLog.vp("MRGSFirebaseModule:checkPurchaseParams error: dataSignature is empty");
            return false;
        }
        return true;
    }

    /**
     * A missing status counts as sent. Otherwise isFirstClientValidation decides when it is
     * present; without it, only status 0 means not yet sent.
     */
    private boolean wasPurchaseSent(MRGSMap response) {
        int status = (Integer) response.get("status", -1);
        MRGSLog.vp("MRGSFirebase status: " + status);
        if (status >= 0) {
            if (response.containsKey("isFirstClientValidation")) {
                boolean isFirstClientValidation = (Boolean) response.get("isFirstClientValidation", Boolean.FALSE);
                MRGSLog.vp("MRGSFirebase isFirstClientValidation: " + isFirstClientValidation);
                return !isFirstClientValidation;
            }
            return status != 0;
        } else {
            return true;
        }
    }

    // MRGSLifecycleModule
    // ===================

    @Override
    public boolean init(MRGService service, MRGServiceParams params, MRGSExternalSDKParams externalParams) {
        IntegrationChecker.getInstance().enableFirebase();
        try {
            // The cast holds because getInstance only ever creates a FirebaseAnalyticsSender.
            firebaseAnalytics = (FirebaseAnalyticsSender) MRGSFirebaseAnalytics.getInstance();
            firebaseAnalytics.initialize(MRGService.getAppContext());
            ((MRGServiceImpl) service).addListener("BankCheckReceipt", this);
            return true;
        } catch(Throwable error) {
            MRGSLog.d("MRGSFirebaseModule init failed: " + error);
            firebaseAnalytics = null;
            return false;
        }
    }

    @Override
    public String getVersionTag() {
        // Joins getVersion and getBuildNumber with a colon.
        return this.getVersion() + ":" + this.getBuildNumber();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Reading the field once into a local keeps the null check and the call on the same
        // reference.
        FirebaseAnalyticsSender analytics = firebaseAnalytics;
        if (analytics != null) {
            analytics.reportSessionTimeOnce();
        }
    }

    @Override
    public String getName() {
        return MRGSModules.FIREBASE.moduleName;
    }

    public String getVersion() {
        return "5.3.3";
    }

    public String getBuildNumber() {
        return "11358";
    }

    // MRGSTransferManager.TransferListener
    // ====================================

    @Override
    public void onLoaded(String data, MRGSMap params) {
        if (params == null) return;
        MRGSMap response = MRGSJson.mapWithString(data);
        if (response == null || response.valueForKey("action") == null) {
            return;
        }
        if (response.valueForKey("errorText") != null) {
            return;
        }
        if (wasPurchaseSent(response)) {
            MRGSLog.vp("MRGSFirebase trackPurchase was sent before: " + response);
            return;
        }
        MRGSLog.d("MRGSFirebase trackPurchase " + response);
        MRGSMap sendingParams = (MRGSMap) params.get("SENDING_PARAMS");
        if (sendingParams == null) {
            return;
        }
        String idProduct = (String) sendingParams.get("GOOGLE_ITEM");
        String orderJSON = (String) sendingParams.get("GOOGLE_DATA");
        String signature = (String) sendingParams.get("GOOGLE_SIGNATURE");
        if (isValidPurchaseParams(idProduct, orderJSON, signature)) {
            int quantity = (Integer) sendingParams.get("quantity", 1);
            // paymentAmount may be any Number type. An Integer 5 becomes 5.0, while a string or a
            // missing key gives 0.0.
            Object value = response.get("paymentAmount", 0);
            double payed = value instanceof Number ? ((Number) value).doubleValue() : 0.0;
            // Only the value 1 marks a first payment; a missing key reads as 0, which gives false.
            int first = (Integer) response.get("firstPaymentUser", 0);
            firebaseAnalytics.sendPurchase(idProduct, orderJSON, signature, payed, quantity, first == 1);
        }
    }

    @Override
    public void onError(MRGSMap data, String method, MRGSMap params) {
        // ignored
    }
}
