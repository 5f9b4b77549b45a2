/*
 * Root check that answers true when the build tags contain test-keys or when any of a fixed list
 * of su or Superuser files exists.
 */
package com.eltenix.core.utils;

import android.os.Build;

import java.io.File;

public final class RootDetector {

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk"};

    public static boolean isRooted() {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        // Paths are checked in array order, and the first one that exists ends the search.
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
