/*
 * Parsed showcase section of the remote config: hideHeader is true only when the key holds the
 * integer 1, and a missing imageUrl becomes an empty string.
 */
package ru.pelraro.mrgservice.internal.config;

import org.json.JSONObject;

public final class ShowcaseConfig {
    private final boolean hideHeader;
    private final String imageUrl;

    private ShowcaseConfig(JSONObject json) {
        hideHeader = json.optInt("hideHeader", 0) == 1;
        imageUrl = json.optString("imageUrl");
    }

    static ShowcaseConfig fromJson(JSONObject json) {
        return new ShowcaseConfig(json);
    }

    @Override
    public String toString() {
        return "ShowcaseConfig{" +
                "hideHeader=" + hideHeader +
                " imgUrl=" + imageUrl +
                '}';
    }
}
