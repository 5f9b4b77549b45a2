package com.huawei.hms.ads.identifier;

import android.content.Context;

import java.io.IOException;

/**
 * Stand-in for Huawei HMS's advertising id client (HMS is not served here). It answers as a
 * device without HMS Core: the id can't be read.
 */
public final class AdvertisingIdClient {

    public static final class Info {
        public String getId() {
            return null;
        }

        public boolean isLimitAdTrackingEnabled() {
            return false;
        }
    }

    /**
     * Always throws here; with HMS Core the HMS client returns an Info holding the OAID.
     */
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        throw new IOException("HMS Core is not installed on this device");
    }
}
