/*
 * Validity checks for two ids, the platform id and the advertising id. Each counts as valid only
 * when it is non-null and absent from IdProvider.invalidIds, and the getters apply the same test,
 * returning the id or null. The reachability and test-device queries turn any exception into
 * false.
 */
package ru.pelraro.mrgservice.internal.support;

import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.internal.identity.AdvertisingIdProvider;
import ru.pelraro.mrgservice.internal.identity.IdProvider;
import ru.pelraro.mrgservice.internal.identity.PlatformIdProvider;

public final class DeviceIdentifiers {

    public static boolean hasValidDeviceId() {
        String deviceId = PlatformIdProvider.getInstance().getId();
        return deviceId != null && !IdProvider.invalidIds.contains(deviceId);
    }

    public static boolean hasValidSecondaryId() {
        String secondaryId = AdvertisingIdProvider.getInstance().getId();
        return secondaryId != null && !IdProvider.invalidIds.contains(secondaryId);
    }

    public static String getValidDeviceId() {
        String deviceId = PlatformIdProvider.getInstance().getId();
        return (deviceId == null || IdProvider.invalidIds.contains(deviceId)) ? null : deviceId;
    }

    public static String getValidSecondaryId() {
        String secondaryId = AdvertisingIdProvider.getInstance().getId();
        return (secondaryId == null || IdProvider.invalidIds.contains(secondaryId)) ? null : secondaryId;
    }

    public static boolean isReachable() {
        try {
            // A reachability value of 0 counts as unreachable; any other value counts as
            // reachable.
            return MRGSDevice.getInstance().getReachability() != 0;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isTestDevice() {
        try {
            // An exception from the service call gives false instead of propagating.
            return MRGService.getInstance().isTestDevice();
        } catch (Exception e) {
            return false;
        }
    }
}
