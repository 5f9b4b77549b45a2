/*
 * Checks startup arguments before any configuration is built, logging only the first problem it
 * finds.
 */
package com.eltenix.core.logic.setup;

import android.content.Context;
import android.util.Log;

public class InitValidator {

    /**
     * Returns false when a ready config already exists; otherwise it needs a context and non-empty
     * app and secret keys, checked in that order.
     */
    public boolean isConfigValid(Context context, String appKey, String secretKey, SdkConfig config) {
        if (config != null && config.isReady()) {
            return false;
        }

        if (context == null)
            Log.e("ElteNix", "Context is null");
        else if (appKey == null || appKey.equals(""))
            Log.e("ElteNix", "Application key is null or empty");
        else if (secretKey == null || secretKey.equals(""))
            Log.e("ElteNix", "Secret key is null or empty");
        else
            return true;
        return false;
    }
}
