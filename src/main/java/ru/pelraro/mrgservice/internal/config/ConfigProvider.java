/*
 * Gives the whole process one config source, created lazily as a RemoteConfigProvider. The
 * volatile field plus a second check under the class lock make concurrent first callers receive
 * the same instance.
 */
package ru.pelraro.mrgservice.internal.config;

public abstract class ConfigProvider {

    public static final String TAG = "b";

    private static volatile ConfigProvider instance;

    public static ConfigProvider getInstance() {
        ConfigProvider localInstance = instance;
        if (localInstance == null) {
            synchronized (ConfigProvider.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new RemoteConfigProvider();
                }
            }
        }
        return localInstance;
    }

    public abstract MRGSConfig getConfig();

    public interface Listener {
        void onConfigUpdated(MRGSConfig config);
    }
}
