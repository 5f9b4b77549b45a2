/*
 * Singleton that reads the profile file from the app's files directory through SdkCore's context,
 * parses it as JSON and hands it to the callback on the calling thread.
 */
package com.eltenix.core.utils.profile;

import android.content.Context;

import com.eltenix.core.logic.SdkCore;
import com.eltenix.core.utils.StorageUtils;
import com.eltenix.core.utils.log.DevLog;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the player's profile, a JSON text that the app keeps with StorageUtils.saveString under
 * the name "profile". Without one the callback is not called.
 */
public final class ProfileLoader {
    private static final ProfileLoader INSTANCE = new ProfileLoader();

    public static ProfileLoader getInstance() {
        return INSTANCE;
    }

    public void loadProfile(ProfileCallback callback) {
        Context context = SdkCore.getInstance().getContext();
        // Without a context from SdkCore there is no files directory to read, so the call ends
        // without a callback.
        if (context == null) {
            return;
        }
        String profile = StorageUtils.readStringFromFile(new File(context.getFilesDir(), "profile"));
        // A null from readStringFromFile is taken as no profile.
        if (profile == null) {
            return;
        }
        try {
            // The callback runs inside the try, so a JSONException thrown by the callback itself
            // is also logged as a bad profile.
            callback.onProfileLoaded(new JSONObject(profile));
        } catch (JSONException e) {
            DevLog.error("ElteNix", "Profile is not JSON", e);
        }
    }
}
