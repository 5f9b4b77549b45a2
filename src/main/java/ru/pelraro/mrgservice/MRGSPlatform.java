/*
 * Lists the supported store platforms, each with a platformName and a billingName, and resolves
 * either string back to its constant.
 */
package ru.pelraro.mrgservice;

import androidx.annotation.NonNull;

public enum MRGSPlatform {

    AMAZON("Amazon", "amazon"),
    ANDROID("Android", "google"),
    HUAWEI("Huawei", "huawei"),
    SAMSUNG("Samsung", "samsung"),
    FACEBOOK_CLOUD("FacebookCloud", "facebook-cloud");

    @NonNull
    public final String platformName;

    @NonNull
    public final String billingName;

    MRGSPlatform(@NonNull final String platformName,
                 @NonNull final String billingName) {
        this.platformName = platformName;
        this.billingName = billingName;
    }

    /**
     * Case-sensitive scan in declaration order: both Android and google return ANDROID, while null
     * or unknown names throw.
     */
    @NonNull
    public static MRGSPlatform from(String name) {
        for (final MRGSPlatform e : values()) {
            if (e.platformName.equals(name) || e.billingName.equals(name)) {
                return e;
            }
        }

        throw new IllegalArgumentException("Unknown platform/billing name: " + name);
    }
}
