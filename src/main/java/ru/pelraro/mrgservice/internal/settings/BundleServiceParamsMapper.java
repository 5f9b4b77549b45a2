/*
 * Builds core service settings from Android meta-data. The platform is derived from the billing
 * key, and an MRGServiceParams is created from it together with the given app id and instance.
 * Debug, test-device, crash-report, push icon, billing and UTM values are then copied onto it.
 * Missing flags read as false and missing strings stay null. An unknown billingSubstitution name
 * makes fromBundle throw IllegalArgumentException.
 */
package ru.pelraro.mrgservice.internal.settings;

import android.os.Bundle;

import java.util.Arrays;

import ru.pelraro.mrgservice.MRGSPlatform;
import ru.pelraro.mrgservice.MRGServiceParams;
import ru.pelraro.mrgservice.utils.CollectionUtils;
import ru.pelraro.mrgservice.utils.StringUtils;

@Deprecated
public class BundleServiceParamsMapper {

    public static MRGServiceParams fromBundle(String appId, String appInstance, Bundle metaData) {
        MRGServiceParams params = MRGServiceParams.init(
            appId, appInstance,
            platformFromBilling(metaData.getString("billing"), MRGSPlatform.ANDROID)
        );

        params.setDebuggable(getBooleanFlag(metaData.get("debug"), false));
        params.setTestDevice(getBooleanFlag(metaData.get("testDevice"), false));
        params.setCrashReportEnabled(getBooleanFlag(metaData.get("crashReports"), false));

        params.setPushIcon(metaData.getString("pushIcon"));
        params.setPushIconLarge(metaData.getString("pushLargeIcon"));
        params.setUseMyGamesBillingOnly(getBooleanFlag(metaData.get("useMyGamesBillingOnly"), false));
        params.setBillingSubstitution(billingSubstitution(metaData.getString("billingSubstitution")));

        params.setUtmSource(metaData.getString("utmSource"));

        return params;
    }

    /**
     * Billing names are compared case-sensitively here, while OptionsParser ignores case. An
     * empty, missing or unmatched name returns defaultValue, which fromBundle passes as ANDROID.
     */
    private static MRGSPlatform platformFromBilling(String billing, MRGSPlatform defaultValue) {
        // if you specify a name then try to get the right from it
        if (StringUtils.isNotEmpty(billing)) {
            for (MRGSPlatform platform : MRGSPlatform.values()) {
                if (platform.billingName.equals(billing)) {
                    return platform;
                }
            }
        }

        return defaultValue;
    }

    /**
     * Null and "default" both mean no substitution and return null. Any other name must match a
     * billingName exactly, or the call throws. The message lists "default" followed by every
     * billingName; for example, two constants named a and b give "Available params: default, a,
     * b".
     */
    private static MRGServiceParams.BillingSubstitution billingSubstitution(String name) {
        String billingDefault = "default";
        if (name == null || name.equals(billingDefault)) {
            // use default substitution
            return null;
        }

        if (StringUtils.isNotEmpty(name)) {
            for (MRGServiceParams.BillingSubstitution substitution : MRGServiceParams.BillingSubstitution.values()) {
                if (substitution.billingName.equals(name)) {
                    return substitution;
                }
            }
        }

        String[] availableSubstitutionArray = CollectionUtils.map(
                Arrays.asList(MRGServiceParams.BillingSubstitution.values()),
                billingSubstitution -> {
                    return billingSubstitution.billingName;
                });
        String availableSubstitutionStr = String.join(", ", availableSubstitutionArray);

        String exceptionText = "Unknown billingSubstitution: " + name;
        exceptionText += "\n" + ("Available params: " + billingDefault + ", " + availableSubstitutionStr);

        throw new IllegalArgumentException(exceptionText);
    }

    private static boolean getBooleanFlag(Object value, boolean defaultValue) {
        return value instanceof Boolean
            ? (boolean) value
            : value instanceof String
                ? Boolean.parseBoolean((String) value)
                : defaultValue;
    }
}
