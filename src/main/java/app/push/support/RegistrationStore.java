/*
 * Keeps a push registration id in the app's private shared preferences, together with the version
 * code the app had when the id was saved. saveRegistrationId trims the id and does nothing if the
 * id or the context is null. getRegistrationId returns the empty string when no id is stored or
 * when the version code has changed since it was saved.
 */
package app.push.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class RegistrationStore {

    /**
     * A package that cannot be found becomes an unchecked RuntimeException, which reaches the
     * callers of both public methods.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static void saveRegistrationId(Context context, String regId) {
        if (regId == null) {
            return;
        }

        if (context == null) {
            return;
        }

        final SharedPreferences prefs = getPreferences(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regId.trim());
        editor.putInt("appVersion", appVersion);
        // apply writes to disk asynchronously, but a read right after saving already sees the new
        // values in memory.
        editor.apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static String getRegistrationId(Context context) {
        final SharedPreferences prefs = getPreferences(context);
        String registrationId = prefs.getString("registration_id", "");
        if (registrationId.isEmpty()) {
            return "";
        }

        // A stored id is only valid for the app version it was saved with
        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            return "";
        }
        return registrationId;
    }

}
