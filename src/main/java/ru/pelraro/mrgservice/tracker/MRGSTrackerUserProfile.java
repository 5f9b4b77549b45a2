/*
 * Holds a user profile as one map of numbered slots: ten float, ten integer and twenty string
 * fields, plus a user id and update time that only package code sets. Public setters write
 * straight into the shared params map, and typed getters read values back out through casting
 * helpers in TrackerUtils. A package-private constructor seeds the same map from a JSON string.
 * toJson turns the map into a JSONObject, and toString prints that JSON. The map is a plain
 * HashMap with no locking.
 */
package ru.pelraro.mrgservice.tracker;

import java.util.HashMap;
import java.util.Map;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess", "unused", "unchecked"})
public class MRGSTrackerUserProfile {

    // Wire keys for the ten float slots. The same strings are used when reading from JSON and when
    // writing to it, so renaming one changes the field name in both loaded and emitted profiles.
    private static final String PARAM_PROFILE_FLOAT_1 = "profileFloat_1";
    private static final String PARAM_PROFILE_FLOAT_2 = "profileFloat_2";
    private static final String PARAM_PROFILE_FLOAT_3 = "profileFloat_3";
    private static final String PARAM_PROFILE_FLOAT_4 = "profileFloat_4";
    private static final String PARAM_PROFILE_FLOAT_5 = "profileFloat_5";
    private static final String PARAM_PROFILE_FLOAT_6 = "profileFloat_6";
    private static final String PARAM_PROFILE_FLOAT_7 = "profileFloat_7";
    private static final String PARAM_PROFILE_FLOAT_8 = "profileFloat_8";
    private static final String PARAM_PROFILE_FLOAT_9 = "profileFloat_9";
    private static final String PARAM_PROFILE_FLOAT_10 = "profileFloat_10";

    // Integer slot keys, numbered 1 to 10 like the float ones. Each getter and setter pair uses
    // exactly one of these constants.
    private static final String PARAM_PROFILE_INT_1 = "profileInt_1";
    private static final String PARAM_PROFILE_INT_2 = "profileInt_2";
    private static final String PARAM_PROFILE_INT_3 = "profileInt_3";
    private static final String PARAM_PROFILE_INT_4 = "profileInt_4";
    private static final String PARAM_PROFILE_INT_5 = "profileInt_5";
    private static final String PARAM_PROFILE_INT_6 = "profileInt_6";
    private static final String PARAM_PROFILE_INT_7 = "profileInt_7";
    private static final String PARAM_PROFILE_INT_8 = "profileInt_8";
    private static final String PARAM_PROFILE_INT_9 = "profileInt_9";
    private static final String PARAM_PROFILE_INT_10 = "profileInt_10";

    // There are 20 string slots, twice as many as each numeric kind, so the string getters and
    // setters run up to getProfileString20.
    private static final String PARAM_PROFILE_STRING_1 = "profileString_1";
    private static final String PARAM_PROFILE_STRING_2 = "profileString_2";
    private static final String PARAM_PROFILE_STRING_3 = "profileString_3";
    private static final String PARAM_PROFILE_STRING_4 = "profileString_4";
    private static final String PARAM_PROFILE_STRING_5 = "profileString_5";
    private static final String PARAM_PROFILE_STRING_6 = "profileString_6";
    private static final String PARAM_PROFILE_STRING_7 = "profileString_7";
    private static final String PARAM_PROFILE_STRING_8 = "profileString_8";
    private static final String PARAM_PROFILE_STRING_9 = "profileString_9";
    private static final String PARAM_PROFILE_STRING_10 = "profileString_10";
    private static final String PARAM_PROFILE_STRING_11 = "profileString_11";
    private static final String PARAM_PROFILE_STRING_12 = "profileString_12";
    private static final String PARAM_PROFILE_STRING_13 = "profileString_13";
    private static final String PARAM_PROFILE_STRING_14 = "profileString_14";
    private static final String PARAM_PROFILE_STRING_15 = "profileString_15";
    private static final String PARAM_PROFILE_STRING_16 = "profileString_16";
    private static final String PARAM_PROFILE_STRING_17 = "profileString_17";
    private static final String PARAM_PROFILE_STRING_18 = "profileString_18";
    private static final String PARAM_PROFILE_STRING_19 = "profileString_19";
    private static final String PARAM_PROFILE_STRING_20 = "profileString_20";

    // Filled by MRGSTrackerImpl.trackUserProfile. A profile built from JSON may already carry these
    // keys, and they are replaced when it is tracked.
    private static final String PARAM_PROFILE_UPDATE_TIME = "updateTime";
    // This key and updateTime live in the same params map as the slots, so toJson emits them
    // alongside the profile fields.
    private static final String PARAM_PROFILE_USER_ID = "userId";

    // The single store for every field, keyed by the constants above. It holds Float, Integer and
    // String values from the setters, plus whatever types the JSON constructor copied in. A setter
    // given null leaves its key mapped to null.
    private final Map<String, Object> params = new HashMap<>();

    // Starts with an empty map, so every getter returns null and toJson yields {} until a setter
    // is called.
    public MRGSTrackerUserProfile() {
    }

    // Package-private. Copies each top-level key with a non-null value from a JSON object string.
    // An empty or unparseable string leaves the profile empty, and parse errors are logged rather
    // than thrown.
    MRGSTrackerUserProfile(String json) {
        TrackerUtils.putParamsFromJson(params, json);
    }

    // Returns the slot only if it holds a Float. TrackerUtils.getFloat catches ClassCastException,
    // so an Integer or Double stored under this key comes back as null instead of throwing. An
    // unset or null slot also gives null.
    @Nullable
    public Float getProfileFloat1() {
        return TrackerUtils.getFloat(params, PARAM_PROFILE_FLOAT_1);
    }

    // Getters are ordered by the text of their names, so slot 10 sits after slot 1. The order has
    // no effect on behaviour.
    @Nullable
    public Float getProfileFloat10() {
        return TrackerUtils.getFloat(params, PARAM_PROFILE_FLOAT_10);
    }

    @Nullable
    public Float getProfileFloat2() {
        return TrackerUtils.getFloat(params, PARAM_PROFILE_FLOAT_2);
    }

    @Nullable
    public Float getProfileFloat3() {
        return TrackerUtils.getFloat(params, PARAM_PROFILE_FLOAT_3);
    }

    @Nullable
    public Float getProfileFloat4() {
        return TrackerUtils.getFloat(params, PARAM_PROFILE_FLOAT_4);
    }

    @Nullable
    public Float getProfileFloat5() {
        return TrackerUtils.getFloat(params, PARAM_PROFILE_FLOAT_5);
    }

    @Nullable
    public Float getProfileFloat6() {
        return TrackerUtils.getFloat(params, PARAM_PROFILE_FLOAT_6);
    }

    @Nullable
    public Float getProfileFloat7() {
        return TrackerUtils.getFloat(params, PARAM_PROFILE_FLOAT_7);
    }

    @Nullable
    public Float getProfileFloat8() {
        return TrackerUtils.getFloat(params, PARAM_PROFILE_FLOAT_8);
    }

    @Nullable
    public Float getProfileFloat9() {
        return TrackerUtils.getFloat(params, PARAM_PROFILE_FLOAT_9);
    }

    // Follows the same cast rule as the float getters: a Float or Long stored under an int key
    // reads as null, not as a converted number.
    @Nullable
    public Integer getProfileInt1() {
        return TrackerUtils.getInteger(params, PARAM_PROFILE_INT_1);
    }

    @Nullable
    public Integer getProfileInt10() {
        return TrackerUtils.getInteger(params, PARAM_PROFILE_INT_10);
    }

    @Nullable
    public Integer getProfileInt2() {
        return TrackerUtils.getInteger(params, PARAM_PROFILE_INT_2);
    }

    @Nullable
    public Integer getProfileInt3() {
        return TrackerUtils.getInteger(params, PARAM_PROFILE_INT_3);
    }

    @Nullable
    public Integer getProfileInt4() {
        return TrackerUtils.getInteger(params, PARAM_PROFILE_INT_4);
    }

    @Nullable
    public Integer getProfileInt5() {
        return TrackerUtils.getInteger(params, PARAM_PROFILE_INT_5);
    }

    @Nullable
    public Integer getProfileInt6() {
        return TrackerUtils.getInteger(params, PARAM_PROFILE_INT_6);
    }

    @Nullable
    public Integer getProfileInt7() {
        return TrackerUtils.getInteger(params, PARAM_PROFILE_INT_7);
    }

    @Nullable
    public Integer getProfileInt8() {
        return TrackerUtils.getInteger(params, PARAM_PROFILE_INT_8);
    }

    @Nullable
    public Integer getProfileInt9() {
        return TrackerUtils.getInteger(params, PARAM_PROFILE_INT_9);
    }

    // Only an actual String is returned. A number stored under a string key, such as 5 loaded from
    // JSON, reads back as null rather than as "5".
    @Nullable
    public String getProfileString1() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_1);
    }

    @Nullable
    public String getProfileString10() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_10);
    }

    @Nullable
    public String getProfileString11() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_11);
    }

    @Nullable
    public String getProfileString12() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_12);
    }

    @Nullable
    public String getProfileString13() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_13);
    }

    @Nullable
    public String getProfileString14() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_14);
    }

    @Nullable
    public String getProfileString15() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_15);
    }

    @Nullable
    public String getProfileString16() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_16);
    }

    @Nullable
    public String getProfileString17() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_17);
    }

    @Nullable
    public String getProfileString18() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_18);
    }

    @Nullable
    public String getProfileString19() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_19);
    }

    @Nullable
    public String getProfileString2() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_2);
    }

    @Nullable
    public String getProfileString20() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_20);
    }

    @Nullable
    public String getProfileString3() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_3);
    }

    @Nullable
    public String getProfileString4() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_4);
    }

    @Nullable
    public String getProfileString5() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_5);
    }

    @Nullable
    public String getProfileString6() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_6);
    }

    @Nullable
    public String getProfileString7() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_7);
    }

    @Nullable
    public String getProfileString8() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_8);
    }

    @Nullable
    public String getProfileString9() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_9);
    }

    // Stores the value as given, including null. A null keeps the key in the map, but toJson drops
    // it because putOpt skips null values, so passing null removes the field from the output.
    public void setProfileFloat1(@Nullable Float profileFloat1) {
        params.put(PARAM_PROFILE_FLOAT_1, profileFloat1);
    }

    public void setProfileFloat10(@Nullable Float profileFloat10) {
        params.put(PARAM_PROFILE_FLOAT_10, profileFloat10);
    }

    public void setProfileFloat2(@Nullable Float profileFloat2) {
        params.put(PARAM_PROFILE_FLOAT_2, profileFloat2);
    }

    public void setProfileFloat3(@Nullable Float profileFloat3) {
        params.put(PARAM_PROFILE_FLOAT_3, profileFloat3);
    }

    public void setProfileFloat4(@Nullable Float profileFloat4) {
        params.put(PARAM_PROFILE_FLOAT_4, profileFloat4);
    }

    public void setProfileFloat5(@Nullable Float profileFloat5) {
        params.put(PARAM_PROFILE_FLOAT_5, profileFloat5);
    }

    public void setProfileFloat6(@Nullable Float profileFloat6) {
        params.put(PARAM_PROFILE_FLOAT_6, profileFloat6);
    }

    public void setProfileFloat7(@Nullable Float profileFloat7) {
        params.put(PARAM_PROFILE_FLOAT_7, profileFloat7);
    }

    public void setProfileFloat8(@Nullable Float profileFloat8) {
        params.put(PARAM_PROFILE_FLOAT_8, profileFloat8);
    }

    public void setProfileFloat9(@Nullable Float profileFloat9) {
        params.put(PARAM_PROFILE_FLOAT_9, profileFloat9);
    }

    // Integer setters follow the same rule. The boxed value is stored unchanged, and a later call
    // for the same slot replaces the earlier one.
    public void setProfileInt1(@Nullable Integer profileInt1) {
        params.put(PARAM_PROFILE_INT_1, profileInt1);
    }

    public void setProfileInt10(@Nullable Integer profileInt10) {
        params.put(PARAM_PROFILE_INT_10, profileInt10);
    }

    public void setProfileInt2(@Nullable Integer profileInt2) {
        params.put(PARAM_PROFILE_INT_2, profileInt2);
    }

    public void setProfileInt3(@Nullable Integer profileInt3) {
        params.put(PARAM_PROFILE_INT_3, profileInt3);
    }

    public void setProfileInt4(@Nullable Integer profileInt4) {
        params.put(PARAM_PROFILE_INT_4, profileInt4);
    }

    public void setProfileInt5(@Nullable Integer profileInt5) {
        params.put(PARAM_PROFILE_INT_5, profileInt5);
    }

    public void setProfileInt6(@Nullable Integer profileInt6) {
        params.put(PARAM_PROFILE_INT_6, profileInt6);
    }

    public void setProfileInt7(@Nullable Integer profileInt7) {
        params.put(PARAM_PROFILE_INT_7, profileInt7);
    }

    public void setProfileInt8(@Nullable Integer profileInt8) {
        params.put(PARAM_PROFILE_INT_8, profileInt8);
    }

    public void setProfileInt9(@Nullable Integer profileInt9) {
        params.put(PARAM_PROFILE_INT_9, profileInt9);
    }

    // Strings are not checked for length or content. An empty string is kept and emitted, unlike
    // null.
    public void setProfileString1(@Nullable String profileString1) {
        params.put(PARAM_PROFILE_STRING_1, profileString1);
    }

    public void setProfileString10(@Nullable String profileString10) {
        params.put(PARAM_PROFILE_STRING_10, profileString10);
    }

    public void setProfileString11(@Nullable String profileString11) {
        params.put(PARAM_PROFILE_STRING_11, profileString11);
    }

    public void setProfileString12(@Nullable String profileString12) {
        params.put(PARAM_PROFILE_STRING_12, profileString12);
    }

    public void setProfileString13(@Nullable String profileString13) {
        params.put(PARAM_PROFILE_STRING_13, profileString13);
    }

    public void setProfileString14(@Nullable String profileString14) {
        params.put(PARAM_PROFILE_STRING_14, profileString14);
    }

    public void setProfileString15(@Nullable String profileString15) {
        params.put(PARAM_PROFILE_STRING_15, profileString15);
    }

    public void setProfileString16(@Nullable String profileString16) {
        params.put(PARAM_PROFILE_STRING_16, profileString16);
    }

    public void setProfileString17(@Nullable String profileString17) {
        params.put(PARAM_PROFILE_STRING_17, profileString17);
    }

    public void setProfileString18(@Nullable String profileString18) {
        params.put(PARAM_PROFILE_STRING_18, profileString18);
    }

    public void setProfileString19(@Nullable String profileString19) {
        params.put(PARAM_PROFILE_STRING_19, profileString19);
    }

    public void setProfileString2(@Nullable String profileString2) {
        params.put(PARAM_PROFILE_STRING_2, profileString2);
    }

    public void setProfileString20(@Nullable String profileString20) {
        params.put(PARAM_PROFILE_STRING_20, profileString20);
    }

    public void setProfileString3(@Nullable String profileString3) {
        params.put(PARAM_PROFILE_STRING_3, profileString3);
    }

    public void setProfileString4(@Nullable String profileString4) {
        params.put(PARAM_PROFILE_STRING_4, profileString4);
    }

    public void setProfileString5(@Nullable String profileString5) {
        params.put(PARAM_PROFILE_STRING_5, profileString5);
    }

    public void setProfileString6(@Nullable String profileString6) {
        params.put(PARAM_PROFILE_STRING_6, profileString6);
    }

    public void setProfileString7(@Nullable String profileString7) {
        params.put(PARAM_PROFILE_STRING_7, profileString7);
    }

    public void setProfileString8(@Nullable String profileString8) {
        params.put(PARAM_PROFILE_STRING_8, profileString8);
    }

    public void setProfileString9(@Nullable String profileString9) {
        params.put(PARAM_PROFILE_STRING_9, profileString9);
    }

    // The int is boxed before putIfNotNull, so it is never null. It always overwrites any
    // updateTime already loaded from JSON.
    void setUpdateTime(int updateTime) {
        TrackerUtils.putIfNotNull(params, PARAM_PROFILE_UPDATE_TIME, updateTime);
    }

    // Unlike the public setters, this ignores a null id through putIfNotNull. An existing userId,
    // such as one from the JSON constructor, stays in place.
    void setUserId(String userId) {
        TrackerUtils.putIfNotNull(params, PARAM_PROFILE_USER_ID, userId);
    }

    // Builds a new JSONObject on each call, so adding or removing keys in the result does not
    // touch the profile. Key order follows HashMap iteration and is not fixed.
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // putOpt skips entries whose value is null. A NaN or infinite Float makes it throw
            // JSONException, which aborts the whole conversion.
            json.putOpt(entry.getKey(), entry.getValue());
        }
        return json;
    }

    // Never throws: a failed conversion falls back to fixed text with empty braces.
    @Override
    public String toString() {
        try {
            // toString(2) indents by two spaces. Because the JSON starts with a brace, the result
            // reads like MRGSTrackerUserProfile{ "profileInt_1": 3 } spread over several lines.
            return "MRGSTrackerUserProfile" + toJson().toString(2);
        } catch (JSONException e) {
            return "MRGSTrackerUserProfile{}";
        }
    }

}
