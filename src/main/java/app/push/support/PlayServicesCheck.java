/*
 * Reports whether Google Play services can be used on this device. It returns true only when the
 * availability check gives SUCCESS. Any other result code, any exception or any Error gives false,
 * and when a listener is passed it also gets a failure message.
 */
package app.push.support;

import android.content.Context;

import com.eltenix.core.utils.log.DevLog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import app.push.PushListener;

public class PlayServicesCheck {

    public static boolean isPlayServicesAvailable(Context context, PushListener listener) {
        try {
            int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
            if (resultCode != ConnectionResult.SUCCESS) {
                DevLog.debug("ElteNix", "This device is not supported. Code: " + resultCode);
                if (listener != null)
                    listener.onFailure("This device is not supported. Code: " + resultCode);
                return false;
            }
            return true;

        } catch (Exception e) {
            DevLog.error("ElteNix", "Google play services not available");
            if (listener != null)
                listener.onFailure(e.getMessage());
            return false;
        } catch (Error e) {
            e.printStackTrace();
            if (listener != null)
                listener.onFailure(e.getMessage());
            return false;
        }
    }
}
