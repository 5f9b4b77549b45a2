/*
 * Returns the same shared AppConfig object under another name and holds no state.
 */
package ru.pelraro.mrgservice;

/**
 * Read where only part of the app's identity is needed: the same values as AppConfig.
 */
public final class AppCredentials {

    public static AppConfig getInstance() {
        return AppConfig.getInstance();
    }
}
