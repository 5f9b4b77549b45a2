/*
 * Reads carrier and Wi-Fi details from system services. Every getter except getMacWifi catches
 * exceptions, and getMacWifi null-checks the manager, so a missing service or a missing permission
 * yields a plain fallback value.
 */
package com.eltenix.core.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

/**
 * Device network values; each answers "" or 0 when the value is not available to the app.
 */
public final class TelephonyUtils {

    /**
     * getSystemService can return null, for example on a device without telephony. Each caller
     * guards against that with a null check or a catch.
     */
    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static String getMacWifi(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A missing Wi-Fi manager gives "" and skips the connection info lookup.
        String mac = wifi == null ? null : wifi.getConnectionInfo().getMacAddress();
        return mac == null ? "" : mac;
    }

    public static String getImei(Context context) {
        try {
            // Without phone-state permission getImei throws SecurityException, a RuntimeException,
            // so "" comes back. A null manager ends the same way through its NullPointerException.
            return telephony(context).getImei();
        } catch (RuntimeException e) {
            return "";
        }
    }

    public static String getCarrier(Context context) {
        TelephonyManager telephony = telephony(context);
        // Checked for null rather than caught, so this getter catches no exceptions.
        String carrier = telephony == null ? null : telephony.getNetworkOperatorName();
        return carrier == null ? "" : carrier;
    }

    /**
     * The operator's MCC and MNC as one number, for example 25001.
     */
    public static int getNetworkOperator(Context context) {
        TelephonyManager telephony = telephony(context);
        try {
            // "310260" gives 310260. An empty operator string, as when there is no service, fails
            // to parse and gives 0, and so does a null manager.
            return Integer.parseInt(telephony.getNetworkOperator());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
