/*
 * Turns the Android id into a stable UUID string: nameUUIDFromBytes hashes its UTF-8 bytes with
 * MD5, so the same id always gives the same 36-character value.
 */
package deviceid;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A device UDID derived from the Android id (a name-based UUID); null when the device has none.
 */
public final class UdidProvider {

    public static String getUdid(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId == null ? null : UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
