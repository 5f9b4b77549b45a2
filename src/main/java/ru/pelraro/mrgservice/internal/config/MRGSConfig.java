/*
 * Immutable snapshot of the remote config, read from a JSON object with opt getters so that
 * missing keys fall back to defaults instead of throwing. The serialized input is kept in
 * originalJson, which ConfigStorage saves and later parses again. Keys that are not read into
 * fields therefore survive a save and load.
 */
package ru.pelraro.mrgservice.internal.config;

import org.json.JSONObject;

import ru.pelraro.mrgservice.utils.StringUtils;

public final class MRGSConfig {
    private final String bundleId;
    private final String externId;

    private final int gdprDate;
    private final int gdprVersion;
    private final boolean shouldUseLocaleForMyGames;
    private final String myTrackerApiKey;
    private final String myTrackerProxyHost;
    private final int platformNum;
    private final String platformTitle;
    private final boolean isTestProject;
    private final ShowcaseConfig showcase;

    private final String originalJson;

    private MRGSConfig(JSONObject json) {
        bundleId = json.optString("bundleId");
        externId = json.optString("externId");
        gdprDate = json.optInt("gdprDate", 1591736400);
        gdprVersion = json.optInt("gdprVersion", 1591736400);
        // Only the integer 1 turns this on. A value of 0, any other number or a missing key gives
        // false.
        shouldUseLocaleForMyGames = json.optInt("mygamesLocale") == 1;
        myTrackerApiKey = json.optString("mytrackerSDK");
        myTrackerProxyHost = json.optString("mytrackerProxyHost");
        platformNum = json.optInt("platformNum");
        platformTitle = json.optString("platformTitle");
        isTestProject = json.optBoolean("testProject");
        JSONObject showcaseJson = json.optJSONObject("showcase");
        // Stays null when the JSON has no showcase object.
        showcase = showcaseJson != null ? ShowcaseConfig.fromJson(showcaseJson) : null;

        originalJson = json.toString();
    }

    static MRGSConfig fromJson(JSONObject json) {
        return new MRGSConfig(json);
    }

    public String getMyTrackerProxyHost() {
        // optString gives an empty string for a missing key, and this getter reports that as null.
        return StringUtils.isNotEmpty(myTrackerProxyHost) ? myTrackerProxyHost : null;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public boolean hasMyTrackerProxyHost() {
        // Checks the raw JSON text, so it returns true whenever the key appears, even with an
        // empty value. In that case it can be true while getMyTrackerProxyHost returns null.
        return originalJson.contains("mytrackerProxyHost");
    }

    @Override
    public String toString() {
        return "MRGSConfig{" +
                "bundleId='" + bundleId + '\'' +
                ", externId='" + externId + '\'' +
                ", gdprDate=" + gdprDate +
                ", gdprVersion=" + gdprVersion +
                ", shouldUseLocaleForMyGames=" + shouldUseLocaleForMyGames +
                ", myTrackerApiKey='" + myTrackerApiKey + '\'' +
                ", myTrackerProxyHost='" + myTrackerProxyHost + '\'' +
                ", platformNum=" + platformNum +
                ", platformTitle='" + platformTitle + '\'' +
                ", isTestProject=" + isTestProject +
                ", showcaseConfig=" + showcase +
                ", originalJson='" + originalJson + '\'' +
                '}';
    }

}
