/*
 * Hashes the device's Android id with SHA-1 and returns the 20-byte digest as 40 lowercase hex
 * characters, or null when there is no id or hashing fails.
 */
package deviceid;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * ODIN-1: the hex SHA-1 of the Android id; null when the device has none.
 */
public final class OdinProvider {

    public static String getOdin(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            return null;
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(androidId.getBytes(StandardCharsets.UTF_8))) {
                // "%02x" writes a negative byte in its unsigned form, so every byte gives exactly
                // two digits: for example, -1 becomes "ff" and 10 becomes "0a".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
