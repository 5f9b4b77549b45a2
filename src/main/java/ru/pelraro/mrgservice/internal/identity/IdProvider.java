/*
 * Common contract for the platform id sources: fetchInfo may block and throw while retrieving an
 * id, and getId and isLimitAdTrackingEnabled report current values. invalidIds lists values that
 * callers such as OpenUdid treat the same as a missing id.
 */
package ru.pelraro.mrgservice.internal.identity;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

public interface IdProvider {

    List<String> invalidIds = Arrays.asList("00000000-0000-0000-0000-000000000000", "0000-0000");

    AdvertisingInfo fetchInfo(Context context) throws GooglePlayServicesNotAvailableException, IOException, InterruptedException, ExecutionException, TimeoutException;

    boolean isLimitAdTrackingEnabled();

    String getId();

    interface AdvertisingInfo {
        String getId();
    }
}
