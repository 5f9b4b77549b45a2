/*
 * Holds the app's id, secret, version, build and session id in one shared instance, read through
 * the AppConfig getters and the AppSession interface. start must come first: it stores the
 * credentials, stamps the session with the current seconds and reads the package info. refresh can
 * repeat that read later.
 */
package ru.pelraro.mrgservice.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import ru.pelraro.mrgservice.AppConfig;
import ru.pelraro.mrgservice.AppUtils;
import ru.pelraro.mrgservice.MRGService;

public final class AppConfigImpl extends AppConfig implements AppSession {
    /**
     * The shared instance; MRGServiceImpl.start calls start on it with the loaded credentials.
     */
    public static final AppConfigImpl INSTANCE = new AppConfigImpl();

    private String appId;
    private String appSecret;
    private String appVersion;
    private int appBuild;
    /**
     * Seconds at the last start; stays 0 until start runs.
     */
    private long sessionId;

    /** Set by the start: the app's credentials, and a new session from now. */
    void start(String appId, String appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.sessionId = AppUtils.currentTimeSeconds();
        // Needs MRGService.getAppContext, which MRGServiceImpl.start sets before it calls here.
        refresh();
    }

    /** Reads the app's version and build again from its package. */
    public void refresh() {
        Context context = MRGService.getAppContext();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = info.versionName;
            appBuild = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Only the version is cleared on failure; appBuild keeps its earlier value, or 0 if it
            // was never read.
            appVersion = null;
        }
    }

    @Override
    public long getSessionId() {
        return sessionId;
    }

    @Override
    public String getAppId() {
        return appId;
    }

    @Override
    public String getAppSecret() {
        return appSecret;
    }

    @Override
    public String getAppVersion() {
        return appVersion;
    }

    @Override
    public int getAppBuild() {
        return appBuild;
    }
}
