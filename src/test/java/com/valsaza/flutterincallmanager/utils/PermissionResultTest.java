/*
 * Checks that PermissionResultReceiver passes the PERMISSION and GRANT_RESULT arrays of a sent
 * Bundle to its callback, and passes nulls when they are absent.
 */
package com.valsaza.flutterincallmanager.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionResultTest {

    /**
     * These hold what the last callback received; receiver() wires every new receiver to write
     * them.
     */
    private String[] permissions;
    private int[] grantResults;

    private PermissionResultReceiver receiver() {
        PermissionResultReceiver receiver = new PermissionResultReceiver();
        receiver.callback = (permissions, grantResults) -> {
            this.permissions = permissions;
            this.grantResults = grantResults;
        };
        return receiver;
    }

    @Test
    public void resultReachesTheCallbackAndMissingKeysGiveNulls() {
        Bundle result = new Bundle();
        result.putStringArray("PERMISSION", new String[]{"android.permission.CAMERA"});
        result.putIntArray("GRANT_RESULT", new int[]{-1});
        receiver().send(0, result);
        assertArrayEquals(new String[]{"android.permission.CAMERA"}, permissions);
        assertArrayEquals(new int[]{-1}, grantResults);

        // A second receiver gets an empty Bundle. The fields still hold the first result, so the
        // null asserts pass only if this callback really ran and overwrote them with nulls.
        receiver().send(0, new Bundle());
        assertNull(permissions);
        assertNull(grantResults);
    }
}
