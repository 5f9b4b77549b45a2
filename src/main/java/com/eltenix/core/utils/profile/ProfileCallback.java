/*
 * Receives the parsed profile from ProfileLoader.loadProfile, which calls it only after parsing
 * succeeds.
 */
package com.eltenix.core.utils.profile;

import org.json.JSONObject;

public interface ProfileCallback {
    void onProfileLoaded(JSONObject profile);
}
