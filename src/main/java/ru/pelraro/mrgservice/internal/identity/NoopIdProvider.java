/*
 * IdProvider that never yields an id: fetchInfo returns an info whose id is null, getId returns
 * null, and isLimitAdTrackingEnabled reports false. Callers therefore fall through to their next
 * source without an exception.
 */
package ru.pelraro.mrgservice.internal.identity;

import android.content.Context;

final class NoopIdProvider implements IdProvider {

    private final AdvertisingInfo emptyInfo = new AdvertisingInfo() {
        @Override
        public String getId() {
            return null;
        }
    };

    @Override
    public AdvertisingInfo fetchInfo(Context context) {
        return emptyInfo;
    }

    @Override
    public boolean isLimitAdTrackingEnabled() {
        return false;
    }

    @Override
    public String getId() {
        return null;
    }
}
