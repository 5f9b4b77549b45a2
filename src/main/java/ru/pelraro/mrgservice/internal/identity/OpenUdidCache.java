/*
 * Persists the identifier under openUdid in the open_udid_cache preferences.
 */
package ru.pelraro.mrgservice.internal.identity;

import android.content.SharedPreferences;

import ru.pelraro.mrgservice.utils.PrefsUtils;

final class OpenUdidCache {

    private SharedPreferences getPreferences() {
        return PrefsUtils.getPreferences("open_udid_cache");
    }

    private String readLegacyId(SharedPreferences sharedPreferences) {
        // A value found under this second key is copied to openUdid, so later getCachedId calls
        // find it on the first lookup.
        String identifier = sharedPreferences.getString("", null);
        if (identifier != null) {
            saveId(identifier);
        }
        return identifier;
    }

    String getCachedId() {
        SharedPreferences preferences = getPreferences();
        String identifier = preferences.getString("openUdid", null);
        if (identifier == null) {
            identifier = readLegacyId(preferences);
        }
        return identifier;
    }

    void saveId(String value) {
        // apply() writes asynchronously, so the value is readable at once but may reach disk
        // later.
        getPreferences().edit().putString("openUdid", value).apply();
    }
}
