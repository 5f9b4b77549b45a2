/*
 * Returns a random UUID stored under "id" in the "instance_id" preferences, and only the first
 * call creates and saves it.
 */
package device.identity.instance.core.provider;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * An id of this app install: made once and kept in the app's preferences.
 */
public final class InstanceIdProvider {

    /**
     * Being synchronized stops two concurrent first calls from each creating and saving a
     * different id.
     */
    public static synchronized String getInstanceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("instance_id", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).apply();
        }
        return id;
    }
}
