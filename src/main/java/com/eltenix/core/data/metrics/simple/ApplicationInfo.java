/*
 * Application info metric with code "ai". It carries the package name and the SDK version, plus
 * the app's version name and code when the package manager finds the package.
 */
package com.eltenix.core.data.metrics.simple;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.eltenix.core.data.metrics.Metric;

import app.push.build.BuildInfo;

public final class ApplicationInfo extends Metric {
    private static final long serialVersionUID = 1L;

    public ApplicationInfo(Context context) {
        super("Application Info", "ai");
        putValue("bundleId", context.getPackageName());
        putValue("sdkVersion", BuildInfo.getVersion());
        // A failed lookup only leaves out "appVersion" and "appBuild". The metric is still built
        // with the other fields.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            putValue("appVersion", info.versionName);
            putValue("appBuild", info.versionCode);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }
}
