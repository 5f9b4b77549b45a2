/*
 * Looks up the device's advertising id and limit-ad-tracking flag through Huawei's ads identifier
 * client once, and caches the result for later calls. The design matches the Google provider: a
 * lazily built single instance, a locked first fetch that stores an immutable
 * HuaweiAdvertisingInfo, and readers that report null and false until that fetch succeeds. The
 * client's result is not wrapped in any exception translation here, so its exceptions reach the
 * caller unchanged.
 */
package ru.pelraro.mrgservice.internal.advertisingid;

import android.content.Context;

import com.huawei.hms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.internal.identity.IdProvider;

public final class HuaweiAdvertisingIdProvider implements IdProvider {

    private static volatile IdProvider instance = null;

    private volatile AdvertisingInfo advertisingInfo = null;

    HuaweiAdvertisingIdProvider() {
    }

    /**
     * Double-checked locking: the second read under the class lock stops racing first callers from
     * creating two providers.
     */
    public static IdProvider getInstance() {
        IdProvider localInstance = instance;
        if (localInstance == null) {
            synchronized (HuaweiAdvertisingIdProvider.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new HuaweiAdvertisingIdProvider();
                }
            }
        }
        return localInstance;
    }

    @Override
    public AdvertisingInfo fetchInfo(Context context) throws IOException {
        MRGSLog.function();
        AdvertisingInfo localInfo = advertisingInfo;
        if (localInfo == null) {
            // Concurrent first callers wait here for one lookup rather than each querying the
            // client.
            synchronized (this) {
                localInfo = advertisingInfo;
                if (localInfo == null) {
                    // An exception from the client propagates before the assignment, leaving the
                    // cache empty so that a later call retries.
                    localInfo = new HuaweiAdvertisingInfo(AdvertisingIdClient.getAdvertisingIdInfo(context));
                    advertisingInfo = localInfo;
                }
            }
        }
        return localInfo;
    }

    @Override
    public boolean isLimitAdTrackingEnabled() {
        // The flag the fetch reported; false until fetchInfo has succeeded once.
        AdvertisingInfo localInfo = advertisingInfo;
        return localInfo != null && ((HuaweiAdvertisingInfo) localInfo).limitAdTrackingEnabled;
    }

    @Override
    public String getId() {
        // Safe to read twice, because the field only ever goes from null to a fixed non-null
        // value.
        return advertisingInfo != null ? advertisingInfo.getId() : null;
    }

    /**
     * Immutable copy of the id and flag taken from the client's result at construction.
     */
    private static final class HuaweiAdvertisingInfo implements AdvertisingInfo {

        private final String advertisingId;
        private final boolean limitAdTrackingEnabled;

        private HuaweiAdvertisingInfo(AdvertisingIdClient.Info advertisingInfo) {
            super();
            this.advertisingId = advertisingInfo.getId();
            this.limitAdTrackingEnabled = advertisingInfo.isLimitAdTrackingEnabled();
        }

        @Override
        public String getId() {
            return advertisingId;
        }

        @Override
        public String toString() {
            return "HuaweiAdvertising.Info{" +
                    "advertisingId='" + advertisingId + '\'' +
                    ", isLimitAdTrackingEnabled=" + limitAdTrackingEnabled +
                    '}';
        }
    }
}
