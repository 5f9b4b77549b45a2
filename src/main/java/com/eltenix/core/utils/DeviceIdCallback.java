/*
 * Receives the chosen device id from resolveDeviceId, plus a second id that may be null.
 */
package com.eltenix.core.utils;

public interface DeviceIdCallback {
    void onDeviceIdResolved(String deviceId, String previousId);
}
