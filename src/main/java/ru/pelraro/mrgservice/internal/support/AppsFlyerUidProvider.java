/*
 * Returns the AppsFlyer UID for a context, or null when the AppsFlyer class is unavailable at
 * runtime; availability is checked by name before any AppsFlyerLib call.
 */
package ru.pelraro.mrgservice.internal.support;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;

import ru.pelraro.mrgservice.internal.ReflectionUtils;

public class AppsFlyerUidProvider {

    public static String getAppsFlyerUid(Context ctx) {
        if (ReflectionUtils.isClassAvailable("com.appsflyer.AppsFlyerLib")) {
            com.appsflyer.AppsFlyerLib appsFlyerInstance = com.appsflyer.AppsFlyerLib.getInstance();
            return  appsFlyerInstance.getAppsFlyerUID(ctx);
        }
        return null;
    }
}
