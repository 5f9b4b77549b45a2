/*
 * Returns the one shared AppConfig object and keeps nothing itself.
 */
package ru.pelraro.mrgservice;

/**
 * Hands out the app session: the same AppConfig, which is also an internal.AppSession.
 */
public final class ServiceLocator {

    public static AppConfig getAppSession() {
        return AppConfig.getInstance();
    }
}
