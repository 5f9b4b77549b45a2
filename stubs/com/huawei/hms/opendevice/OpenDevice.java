package com.huawei.hms.opendevice;

import android.content.Context;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.support.api.opendevice.OdidResult;

/**
 * Stand-in for Huawei HMS's OpenDevice (HMS is not served here). It answers as a device without
 * HMS Core: the ODID task fails.
 */
public final class OpenDevice {

    public static final class OpenDeviceClient {
        /**
         * Always a failed task here; with HMS Core the HMS client's task gives the ODID.
         */
        public Task<OdidResult> getOdid() {
            return new Task<>(null, new IllegalStateException("HMS Core is not installed on this device"));
        }
    }

    public static OpenDeviceClient getOpenDeviceClient(Context context) {
        return new OpenDeviceClient();
    }
}
