/*
 * Passes one permission result to a single callback: the requested permissions come from the
 * Bundle under "PERMISSION" and their grant codes under "GRANT_RESULT", and the result code is
 * ignored.
 */
package com.valsaza.flutterincallmanager.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

class PermissionResultReceiver extends ResultReceiver {
    PermissionCallback callback;

    protected PermissionResultReceiver() {
        // With no Handler, each result is delivered directly on the thread that sends it.
        super((Handler) null);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // callback must be assigned before any result is sent.
        this.callback.invoke(resultData.getStringArray("PERMISSION"), resultData.getIntArray("GRANT_RESULT"));
    }
}
