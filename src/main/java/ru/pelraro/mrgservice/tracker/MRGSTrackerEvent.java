/*
 * Holds one tracking event: a required endpoint, an optional level, twenty string, ten integer and
 * ten float custom slots, and a free-form map of extra parameters. Slots are filled through
 * setters and stay null until set. getEventParams turns the slots into a fresh map keyed by the
 * PARAM_ names, and toJson writes that map first and the extra map second into one JSONObject, so
 * an extra parameter that uses a slot's key replaces that slot's value in the output. The endpoint
 * is fixed at construction and is package-visible for the code that sends the event.
 */
package ru.pelraro.mrgservice.tracker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mrgservice.utils.StringUtils;

public class MRGSTrackerEvent {

    /**
     * The annotation covers only the first constant. These keys name the string slots in
     * getEventParams and toJson; passing one of them to putParam makes the extra value win over
     * the slot in toJson.
     */
    @SuppressWarnings("SpellCheckingInspection")
    public final static String PARAM_CUSTOM_STRING_1 = "customString_1";
    public final static String PARAM_CUSTOM_STRING_2 = "customString_2";
    public final static String PARAM_CUSTOM_STRING_3 = "customString_3";
    public final static String PARAM_CUSTOM_STRING_4 = "customString_4";
    public final static String PARAM_CUSTOM_STRING_5 = "customString_5";
    public final static String PARAM_CUSTOM_STRING_6 = "customString_6";
    public final static String PARAM_CUSTOM_STRING_7 = "customString_7";
    public final static String PARAM_CUSTOM_STRING_8 = "customString_8";
    public final static String PARAM_CUSTOM_STRING_9 = "customString_9";
    public final static String PARAM_CUSTOM_STRING_10 = "customString_10";
    public final static String PARAM_CUSTOM_STRING_11 = "customString_11";
    public final static String PARAM_CUSTOM_STRING_12 = "customString_12";
    public final static String PARAM_CUSTOM_STRING_13 = "customString_13";
    public final static String PARAM_CUSTOM_STRING_14 = "customString_14";
    public final static String PARAM_CUSTOM_STRING_15 = "customString_15";
    public final static String PARAM_CUSTOM_STRING_16 = "customString_16";
    public final static String PARAM_CUSTOM_STRING_17 = "customString_17";
    public final static String PARAM_CUSTOM_STRING_18 = "customString_18";
    public final static String PARAM_CUSTOM_STRING_19 = "customString_19";
    public final static String PARAM_CUSTOM_STRING_20 = "customString_20";
    /**
     * Integer slot keys; getEventParams writes these as string literals with the same text, so
     * renaming a constant alone would not change the key that is sent.
     */
    public final static String PARAM_CUSTOM_INT_1 = "customInt_1";
    public final static String PARAM_CUSTOM_INT_2 = "customInt_2";
    public final static String PARAM_CUSTOM_INT_3 = "customInt_3";
    public final static String PARAM_CUSTOM_INT_4 = "customInt_4";
    public final static String PARAM_CUSTOM_INT_5 = "customInt_5";
    public final static String PARAM_CUSTOM_INT_6 = "customInt_6";
    public final static String PARAM_CUSTOM_INT_7 = "customInt_7";
    public final static String PARAM_CUSTOM_INT_8 = "customInt_8";
    public final static String PARAM_CUSTOM_INT_9 = "customInt_9";
    public final static String PARAM_CUSTOM_INT_10 = "customInt_10";
    /**
     * Float slot keys, also written as equal string literals in getEventParams.
     */
    public final static String PARAM_CUSTOM_FLOAT_1 = "customFloat_1";
    public final static String PARAM_CUSTOM_FLOAT_2 = "customFloat_2";
    public final static String PARAM_CUSTOM_FLOAT_3 = "customFloat_3";
    public final static String PARAM_CUSTOM_FLOAT_4 = "customFloat_4";
    public final static String PARAM_CUSTOM_FLOAT_5 = "customFloat_5";
    public final static String PARAM_CUSTOM_FLOAT_6 = "customFloat_6";
    public final static String PARAM_CUSTOM_FLOAT_7 = "customFloat_7";
    public final static String PARAM_CUSTOM_FLOAT_8 = "customFloat_8";
    public final static String PARAM_CUSTOM_FLOAT_9 = "customFloat_9";
    public final static String PARAM_CUSTOM_FLOAT_10 = "customFloat_10";
    /**
     * Key for the level slot, which getEventParams adds after all custom slots.
     */
    public final static String PARAM_LEVEL = "level";

    /**
     * Boxed so that null can mark an unset level, distinct from 0.
     */
    private Integer level;

    /**
     * String slots 1 to 20; null means unset and is never written to JSON, since putOpt skips null
     * values.
     */
    private String customString1;
    private String customString2;
    private String customString3;
    private String customString4;
    private String customString5;
    private String customString6;
    private String customString7;
    private String customString8;
    private String customString9;
    private String customString10;
    private String customString11;
    private String customString12;
    private String customString13;
    private String customString14;
    private String customString15;
    private String customString16;
    private String customString17;
    private String customString18;
    private String customString19;
    private String customString20;

    /**
     * Integer slots 1 to 10, boxed for the same null-as-unset rule.
     */
    private Integer customInt1;
    private Integer customInt2;
    private Integer customInt3;
    private Integer customInt4;
    private Integer customInt5;
    private Integer customInt6;
    private Integer customInt7;
    private Integer customInt8;
    private Integer customInt9;
    private Integer customInt10;

    /**
     * Float slots 1 to 10; a NaN or infinite value here makes toJson throw JSONException, because
     * org.json rejects non-finite numbers.
     */
    private Float customFloat1;
    private Float customFloat2;
    private Float customFloat3;
    private Float customFloat4;
    private Float customFloat5;
    private Float customFloat6;
    private Float customFloat7;
    private Float customFloat8;
    private Float customFloat9;
    private Float customFloat10;

    /**
     * Never null or empty once constructed: each constructor that assigns it checks it first, and
     * the one-argument constructor goes through one of those.
     */
    final String endpoint;
    /**
     * Created with the object and never replaced; getExtraParams hands out this same map, so
     * changes made through it show up in later toJson calls.
     */
    private final Map<String, Object> extraParams = new HashMap<>();

    /**
     * The null is cast to Map so that the map overload is chosen; a bare null would match both the
     * String and the Map constructor and not compile.
     */
    @SuppressWarnings("SameParameterValue")
    MRGSTrackerEvent(String endpoint) {
        this(endpoint, (Map<String, Object>) null);
    }

    /**
     * Takes the extra parameters as a JSON string; parsing is left to
     * TrackerUtils.putParamsFromJson, and it runs only after the endpoint check has passed.
     */
    @SuppressWarnings("SameParameterValue")
    MRGSTrackerEvent(String endpoint, String eventParams) {
        // Throws before any field is set, so no half-built event exists when the endpoint is
        // rejected.
        if (StringUtils.isEmpty(endpoint)) {
            throw new IllegalArgumentException("endpoint can't be null or empty");
        }
        this.endpoint = endpoint;
        TrackerUtils.putParamsFromJson(extraParams, eventParams);
    }

    /**
     * Copies the caller's entries into extraParams, so later changes to the caller's map do not
     * reach this event.
     */
    @SuppressWarnings("SameParameterValue")
    MRGSTrackerEvent(String endpoint, Map<String, Object> eventParams) {
        if (StringUtils.isEmpty(endpoint)) {
            throw new IllegalArgumentException("endpoint can't be null or empty");
        }
        this.endpoint = endpoint;
        // The null check is needed because Map.putAll throws NullPointerException for a null
        // argument; an empty map simply leaves the extras empty.
        if (eventParams == null || eventParams.isEmpty()) return;
        extraParams.putAll(eventParams);
    }

    /**
     * Slot getters return the stored value as is, null when unset; they are in name order, so slot
     * 10 comes right after slot 1.
     */
    public Float getCustomFloat1() {
        return customFloat1;
    }

    public Float getCustomFloat10() {
        return customFloat10;
    }

    public Float getCustomFloat2() {
        return customFloat2;
    }

    public Float getCustomFloat3() {
        return customFloat3;
    }

    public Float getCustomFloat4() {
        return customFloat4;
    }

    public Float getCustomFloat5() {
        return customFloat5;
    }

    public Float getCustomFloat6() {
        return customFloat6;
    }

    public Float getCustomFloat7() {
        return customFloat7;
    }

    public Float getCustomFloat8() {
        return customFloat8;
    }

    public Float getCustomFloat9() {
        return customFloat9;
    }

    /**
     * Integer slot getters, in the same name order.
     */
    public Integer getCustomInt1() {
        return customInt1;
    }

    public Integer getCustomInt10() {
        return customInt10;
    }

    public Integer getCustomInt2() {
        return customInt2;
    }

    public Integer getCustomInt3() {
        return customInt3;
    }

    public Integer getCustomInt4() {
        return customInt4;
    }

    public Integer getCustomInt5() {
        return customInt5;
    }

    public Integer getCustomInt6() {
        return customInt6;
    }

    public Integer getCustomInt7() {
        return customInt7;
    }

    public Integer getCustomInt8() {
        return customInt8;
    }

    public Integer getCustomInt9() {
        return customInt9;
    }

    /**
     * String slot getters; slots 10 to 19 come before slot 2 in this name order.
     */
    public String getCustomString1() {
        return customString1;
    }

    public String getCustomString10() {
        return customString10;
    }

    public String getCustomString11() {
        return customString11;
    }

    public String getCustomString12() {
        return customString12;
    }

    public String getCustomString13() {
        return customString13;
    }

    public String getCustomString14() {
        return customString14;
    }

    public String getCustomString15() {
        return customString15;
    }

    public String getCustomString16() {
        return customString16;
    }

    public String getCustomString17() {
        return customString17;
    }

    public String getCustomString18() {
        return customString18;
    }

    public String getCustomString19() {
        return customString19;
    }

    public String getCustomString2() {
        return customString2;
    }

    public String getCustomString20() {
        return customString20;
    }

    public String getCustomString3() {
        return customString3;
    }

    public String getCustomString4() {
        return customString4;
    }

    public String getCustomString5() {
        return customString5;
    }

    public String getCustomString6() {
        return customString6;
    }

    public String getCustomString7() {
        return customString7;
    }

    public String getCustomString8() {
        return customString8;
    }

    public String getCustomString9() {
        return customString9;
    }

    /**
     * Builds a new map on each call, adding slots in the order strings, integers, floats, level;
     * being a HashMap, its iteration order in toJson does not follow this order.
     */
    Map<String, Object> getEventParams() {
        Map<String, Object> eventParams = new HashMap<>();
        TrackerUtils.putIfNotNull(eventParams, PARAM_CUSTOM_STRING_1, customString1);
        TrackerUtils.putIfNotNull(eventParams, PARAM_CUSTOM_STRING_2, customString2);
        TrackerUtils.putIfNotNull(eventParams, PARAM_CUSTOM_STRING_3, customString3);
        TrackerUtils.putIfNotNull(eventParams, PARAM_CUSTOM_STRING_4, customString4);
        TrackerUtils.putIfNotNull(eventParams, PARAM_CUSTOM_STRING_5, customString5);
        TrackerUtils.putIfNotNull(eventParams, PARAM_CUSTOM_STRING_6, customString6);
        TrackerUtils.putIfNotNull(eventParams, PARAM_CUSTOM_STRING_7, customString7);
        TrackerUtils.putIfNotNull(eventParams, PARAM_CUSTOM_STRING_8, customString8);
        TrackerUtils.putIfNotNull(eventParams, PARAM_CUSTOM_STRING_9, customString9);
        TrackerUtils.putIfNotNull(eventParams, PARAM_CUSTOM_STRING_10, customString10);
        TrackerUtils.putIfNotNull(eventParams, PARAM_CUSTOM_STRING_11, customString11);
        TrackerUtils.putIfNotNull(eventParams, PARAM_CUSTOM_STRING_12, customString12);
        TrackerUtils.putIfNotNull(eventParams, PARAM_CUSTOM_STRING_13, customString13);
        TrackerUtils.putIfNotNull(eventParams, PARAM_CUSTOM_STRING_14, customString14);
        TrackerUtils.putIfNotNull(eventParams, PARAM_CUSTOM_STRING_15, customString15);
        TrackerUtils.putIfNotNull(eventParams, PARAM_CUSTOM_STRING_16, customString16);
        TrackerUtils.putIfNotNull(eventParams, PARAM_CUSTOM_STRING_17, customString17);
        TrackerUtils.putIfNotNull(eventParams, PARAM_CUSTOM_STRING_18, customString18);
        TrackerUtils.putIfNotNull(eventParams, PARAM_CUSTOM_STRING_19, customString19);
        TrackerUtils.putIfNotNull(eventParams, PARAM_CUSTOM_STRING_20, customString20);

        // These literals equal PARAM_CUSTOM_INT_1 to PARAM_CUSTOM_INT_10.
        TrackerUtils.putIfNotNull(eventParams, "customInt_1", customInt1);
        TrackerUtils.putIfNotNull(eventParams, "customInt_2", customInt2);
        TrackerUtils.putIfNotNull(eventParams, "customInt_3", customInt3);
        TrackerUtils.putIfNotNull(eventParams, "customInt_4", customInt4);
        TrackerUtils.putIfNotNull(eventParams, "customInt_5", customInt5);
        TrackerUtils.putIfNotNull(eventParams, "customInt_6", customInt6);
        TrackerUtils.putIfNotNull(eventParams, "customInt_7", customInt7);
        TrackerUtils.putIfNotNull(eventParams, "customInt_8", customInt8);
        TrackerUtils.putIfNotNull(eventParams, "customInt_9", customInt9);
        TrackerUtils.putIfNotNull(eventParams, "customInt_10", customInt10);

        // These literals equal PARAM_CUSTOM_FLOAT_1 to PARAM_CUSTOM_FLOAT_10.
        TrackerUtils.putIfNotNull(eventParams, "customFloat_1", customFloat1);
        TrackerUtils.putIfNotNull(eventParams, "customFloat_2", customFloat2);
        TrackerUtils.putIfNotNull(eventParams, "customFloat_3", customFloat3);
        TrackerUtils.putIfNotNull(eventParams, "customFloat_4", customFloat4);
        TrackerUtils.putIfNotNull(eventParams, "customFloat_5", customFloat5);
        TrackerUtils.putIfNotNull(eventParams, "customFloat_6", customFloat6);
        TrackerUtils.putIfNotNull(eventParams, "customFloat_7", customFloat7);
        TrackerUtils.putIfNotNull(eventParams, "customFloat_8", customFloat8);
        TrackerUtils.putIfNotNull(eventParams, "customFloat_9", customFloat9);
        TrackerUtils.putIfNotNull(eventParams, "customFloat_10", customFloat10);

        TrackerUtils.putIfNotNull(eventParams, PARAM_LEVEL, level);

        return eventParams;
    }

    /**
     * Returns the live map, not a copy; package-private, so only same-package code can change
     * extras this way.
     */
    Map<String, Object> getExtraParams() {
        return extraParams;
    }

    public Integer getLevel() {
        return level;
    }

    /**
     * Goes into the same extras map that toJson writes after the slots, so a key such as
     * customInt_1 here overrides setCustomInt1 in the output.
     */
    public void putParam(String key, Object value) {
        TrackerUtils.putIfNotNull(extraParams, key, value);
    }

    /**
     * Merges through TrackerUtils.putAll into the extras map; entries keep the same override rule
     * over slots as putParam.
     */
    public void putParams(Map<String, Object> map) {
        TrackerUtils.putAll(extraParams, map);
    }

    /**
     * Setters store the value as given, with no range or null check; passing null unsets the slot.
     */
    public void setCustomFloat1(Float customFloat1) {
        this.customFloat1 = customFloat1;
    }

    public void setCustomFloat10(Float customFloat10) {
        this.customFloat10 = customFloat10;
    }

    public void setCustomFloat2(Float customFloat2) {
        this.customFloat2 = customFloat2;
    }

    public void setCustomFloat3(Float customFloat3) {
        this.customFloat3 = customFloat3;
    }

    public void setCustomFloat4(Float customFloat4) {
        this.customFloat4 = customFloat4;
    }

    public void setCustomFloat5(Float customFloat5) {
        this.customFloat5 = customFloat5;
    }

    public void setCustomFloat6(Float customFloat6) {
        this.customFloat6 = customFloat6;
    }

    public void setCustomFloat7(Float customFloat7) {
        this.customFloat7 = customFloat7;
    }

    public void setCustomFloat8(Float customFloat8) {
        this.customFloat8 = customFloat8;
    }

    public void setCustomFloat9(Float customFloat9) {
        this.customFloat9 = customFloat9;
    }

    /**
     * Integer slot setters; any int value is accepted.
     */
    public void setCustomInt1(Integer customInt1) {
        this.customInt1 = customInt1;
    }

    public void setCustomInt10(Integer customInt10) {
        this.customInt10 = customInt10;
    }

    public void setCustomInt2(Integer customInt2) {
        this.customInt2 = customInt2;
    }

    public void setCustomInt3(Integer customInt3) {
        this.customInt3 = customInt3;
    }

    public void setCustomInt4(Integer customInt4) {
        this.customInt4 = customInt4;
    }

    public void setCustomInt5(Integer customInt5) {
        this.customInt5 = customInt5;
    }

    public void setCustomInt6(Integer customInt6) {
        this.customInt6 = customInt6;
    }

    public void setCustomInt7(Integer customInt7) {
        this.customInt7 = customInt7;
    }

    public void setCustomInt8(Integer customInt8) {
        this.customInt8 = customInt8;
    }

    public void setCustomInt9(Integer customInt9) {
        this.customInt9 = customInt9;
    }

    /**
     * String slot setters; an empty string is kept and sent, unlike null.
     */
    public void setCustomString1(String customString1) {
        this.customString1 = customString1;
    }

    public void setCustomString10(String customString10) {
        this.customString10 = customString10;
    }

    public void setCustomString11(String customString11) {
        this.customString11 = customString11;
    }

    public void setCustomString12(String customString12) {
        this.customString12 = customString12;
    }

    public void setCustomString13(String customString13) {
        this.customString13 = customString13;
    }

    public void setCustomString14(String customString14) {
        this.customString14 = customString14;
    }

    public void setCustomString15(String customString15) {
        this.customString15 = customString15;
    }

    public void setCustomString16(String customString16) {
        this.customString16 = customString16;
    }

    public void setCustomString17(String customString17) {
        this.customString17 = customString17;
    }

    public void setCustomString18(String customString18) {
        this.customString18 = customString18;
    }

    public void setCustomString19(String customString19) {
        this.customString19 = customString19;
    }

    public void setCustomString2(String customString2) {
        this.customString2 = customString2;
    }

    public void setCustomString20(String customString20) {
        this.customString20 = customString20;
    }

    public void setCustomString3(String customString3) {
        this.customString3 = customString3;
    }

    public void setCustomString4(String customString4) {
        this.customString4 = customString4;
    }

    public void setCustomString5(String customString5) {
        this.customString5 = customString5;
    }

    public void setCustomString6(String customString6) {
        this.customString6 = customString6;
    }

    public void setCustomString7(String customString7) {
        this.customString7 = customString7;
    }

    public void setCustomString8(String customString8) {
        this.customString8 = customString8;
    }

    public void setCustomString9(String customString9) {
        this.customString9 = customString9;
    }

    /**
     * Null unsets the level, so no level key is sent.
     */
    public void setLevel(Integer level) {
        this.level = level;
    }

    /**
     * Lists every slot, including unset ones: string slots are quoted, so a null string shows as
     * 'null', while numbers show as null without quotes. The extras map prints through its own
     * toString.
     */
    @Override
    public String toString() {
        return "MRGSTrackerEvent{" +
                "customString1='" + customString1 + '\'' +
                ", customString2='" + customString2 + '\'' +
                ", customString3='" + customString3 + '\'' +
                ", customString4='" + customString4 + '\'' +
                ", customString5='" + customString5 + '\'' +
                ", customString6='" + customString6 + '\'' +
                ", customString7='" + customString7 + '\'' +
                ", customString8='" + customString8 + '\'' +
                ", customString9='" + customString9 + '\'' +
                ", customString10='" + customString10 + '\'' +
                ", customString11='" + customString11 + '\'' +
                ", customString12='" + customString12 + '\'' +
                ", customString13='" + customString13 + '\'' +
                ", customString14='" + customString14 + '\'' +
                ", customString15='" + customString15 + '\'' +
                ", customString16='" + customString16 + '\'' +
                ", customString17='" + customString17 + '\'' +
                ", customString18='" + customString18 + '\'' +
                ", customString19='" + customString19 + '\'' +
                ", customString20='" + customString20 + '\'' +
                ", customInt1=" + customInt1 +
                ", customInt2=" + customInt2 +
                ", customInt3=" + customInt3 +
                ", customInt4=" + customInt4 +
                ", customInt5=" + customInt5 +
                ", customInt6=" + customInt6 +
                ", customInt7=" + customInt7 +
                ", customInt8=" + customInt8 +
                ", customInt9=" + customInt9 +
                ", customInt10=" + customInt10 +
                ", customFloat1=" + customFloat1 +
                ", customFloat2=" + customFloat2 +
                ", customFloat3=" + customFloat3 +
                ", customFloat4=" + customFloat4 +
                ", customFloat5=" + customFloat5 +
                ", customFloat6=" + customFloat6 +
                ", customFloat7=" + customFloat7 +
                ", customFloat8=" + customFloat8 +
                ", customFloat9=" + customFloat9 +
                ", customFloat10=" + customFloat10 +
                ", level=" + level +
                ", endpoint='" + endpoint + '\'' +
                ", extraParams=" + extraParams +
                '}';
    }

    /**
     * Example: setCustomString3("a"), setLevel(5) and putParam("customInt_1", 7) give
     * {"customString_3":"a","level":5,"customInt_1":7}, with key order not fixed. A new JSONObject
     * is built on each call, so the event can be serialized more than once.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        Map<String, Object> params = getEventParams();
        // Slot values go in first so that extras written afterwards can replace them.
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            jsonObject.putOpt(entry.getKey(), entry.getValue());
        }
        // putOpt overwrites a slot's key only with a non-null extra value; an extra mapped to null
        // is skipped and the slot value stays.
        params = getExtraParams();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            jsonObject.putOpt(entry.getKey(), entry.getValue());
        }
        return jsonObject;
    }
}
