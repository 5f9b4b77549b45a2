/*
 * Exposes the app's id, secret, version and build through one shared AppConfigImpl object, and
 * getInstance() always returns that same object.
 */
package ru.pelraro.mrgservice;

import ru.pelraro.mrgservice.internal.AppConfigImpl;

/**
 * The app's identity as the SDK knows it: its id and secret from the start, its version and
 * build from the package.
 */
public abstract class AppConfig {

    public static AppConfig getInstance() {
        return AppConfigImpl.INSTANCE;
    }

    public abstract String getAppId();

    public abstract String getAppSecret();

    public abstract String getAppVersion();

    public abstract int getAppBuild();
}
