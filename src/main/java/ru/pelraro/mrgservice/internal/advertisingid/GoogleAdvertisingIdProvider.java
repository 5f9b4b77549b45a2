/*
 * Looks up the device's advertising id and limit-ad-tracking flag through Google Play services
 * once, and keeps the result for later calls. getInstance hands out one lazily built provider.
 * fetchInfo does the blocking lookup and stores an immutable GoogleAdvertisingInfo in a volatile
 * field, which getId and isLimitAdTrackingEnabled only read. Until a fetchInfo call succeeds,
 * those readers return null and false. A failed fetch stores nothing, so the next call tries
 * again.
 */
package ru.pelraro.mrgservice.internal.advertisingid;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import java.io.IOException;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.internal.identity.IdProvider;

public final class GoogleAdvertisingIdProvider implements IdProvider {

    /**
     * Shared provider, published through a volatile field so that a thread seeing it non-null also
     * sees a fully built object.
     */
    private static volatile IdProvider instance = null;

    /**
     * Null until the first successful fetch, then set once to a non-null value, so the lookup
     * succeeds at most once per provider.
     */
    private volatile AdvertisingInfo advertisingInfo = null;

    GoogleAdvertisingIdProvider() {
        super();
    }

    /**
     * Double-checked locking: the unlocked read serves the common case, and the second read inside
     * the lock stops two racing first callers from each creating a provider.
     */
    public static IdProvider getInstance() {
        IdProvider localInstance = instance;
        if (localInstance == null) {
            synchronized (GoogleAdvertisingIdProvider.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new GoogleAdvertisingIdProvider();
                }
            }
        }
        return localInstance;
    }

    @Override
    public AdvertisingInfo fetchInfo(Context context) throws GooglePlayServicesNotAvailableException, IOException {
        MRGSLog.function();
        AdvertisingInfo localInfo = advertisingInfo;
        if (localInfo == null) {
            // Locking on the provider makes concurrent first callers wait for a single lookup
            // instead of each querying Play services.
            synchronized (this) {
                localInfo = advertisingInfo;
                if (localInfo == null) {
                    try {
                        localInfo = new GoogleAdvertisingInfo(AdvertisingIdClient.getAdvertisingIdInfo(context));
                    } catch (com.google.android.gms.common.GooglePlayServicesRepairableException e) {
                        // Play services are there but need an update: not available for now.
                        throw new GooglePlayServicesNotAvailableException(e.getConnectionStatusCode());
                    }
                    // Reached only when the lookup returned without throwing, so an exception
                    // leaves the field null and a later call retries.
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
        return localInfo != null && ((GoogleAdvertisingInfo) localInfo).limitAdTrackingEnabled;
    }

    @Override
    public String getId() {
        // The field is read twice, but it only ever changes from null to a non-null value, so the
        // second read cannot be null once the first was not.
        return advertisingInfo != null ? advertisingInfo.getId() : null;
    }

    /**
     * Immutable snapshot that copies the id and the flag out of the Play services result when it
     * is built.
     */
    private static final class GoogleAdvertisingInfo implements AdvertisingInfo {

        private final String advertisingId;
        private final boolean limitAdTrackingEnabled;

        private GoogleAdvertisingInfo(AdvertisingIdClient.Info advertisingInfo) {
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
            return "GoogleAdvertising.Info{" +
                    "advertisingId='" + advertisingId + '\'' +
                    ", isLimitAdTrackingEnabled=" + limitAdTrackingEnabled +
                    '}';
        }
    }
}
