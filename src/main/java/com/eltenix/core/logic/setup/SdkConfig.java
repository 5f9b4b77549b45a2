/*
 * Holds startup settings and the saved per-user tracking state. A Builder sets the context, the
 * keys and an optional pending user id. loadStorages reads the network settings and user storage
 * from disk and folds in legacy single-user files, start picks the active user, and saveStorages
 * writes both objects back. start and hasUsersData use usersStorage directly, so loadStorages must
 * run first.
 */
package com.eltenix.core.logic.setup;

import android.content.Context;

import com.eltenix.core.logic.MetricsStorage;
import com.eltenix.core.logic.NetworkConfig;
import com.eltenix.core.logic.UserData;
import com.eltenix.core.logic.UserTrackingState;
import com.eltenix.core.utils.Environment;
import com.eltenix.core.utils.StorageUtils;
import com.eltenix.core.utils.log.DevLog;

public class SdkConfig {

    private final Context context;
    private String appKey;
    private String secretKey;
    private NetworkConfig settings;
    private String pendingUserId;

    private UserTrackingState usersStorage;

    private SdkConfig(Context context) {
        this.context = context;
    }

    public void setSettings(NetworkConfig settings) {
        this.settings = settings;
    }


    public String getAppKey() {
        return appKey;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Falls back to 10 events per request until network settings are set or loaded.
     */
    public int getEventLimit() {
        return settings != null ? settings.getCountForRequest() : 10;
    }

    public NetworkConfig getSettings() {
        return settings;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public UserTrackingState getUsersStorage() {
        return usersStorage;
    }

    /**
     * Does nothing until both storages are present, then lets the user storage send itself with
     * the current settings.
     */
    public void saveUsersStorage() {
        if (!isReady()) {
            return;
        }
        usersStorage.sendStorage(context, settings);
    }

    public boolean isReady() {
        return usersStorage != null && settings != null;
    }

    public boolean hasUsersData() {
        return usersStorage.isTrackingEnabled();
    }

    public void loadStorages() {
        settings = StorageUtils.loadObject(context, NetworkConfig.class,
                NetworkConfig.className, true);

        usersStorage = StorageUtils.loadObject(context, UserTrackingState.class,
                "UsersStorages", true);

        migrateLegacyStorage();
    }

    /**
     * When a legacy single-user file exists, its user data and metrics are stored under that
     * user's id in the multi-user storage. Both old files are then deleted, so later loads skip
     * this branch.
     */
    private void migrateLegacyStorage() {
        if (StorageUtils.storageFileExists(context, UserData.className)) {
            UserData savedUser = StorageUtils.loadState(context);
            MetricsStorage metricsStorage = StorageUtils.loadObject(context, MetricsStorage.class, "MetricsStorage", true);
            String tempId = savedUser.getUserId();
            metricsStorage.setStorageKey(tempId);
            metricsStorage.initLevel(savedUser.getLevel(), null, false);
            usersStorage.putUserData(tempId, savedUser);
            usersStorage.putMetricsStorage(tempId, metricsStorage);
            usersStorage.setAppKey(savedUser.getSavedAdvertisingIds());
            usersStorage.setUserAlias(savedUser.getSavedUdids());
            StorageUtils.deleteStorageFile(context, UserData.className);
            StorageUtils.deleteStorageFile(context, "MetricsStorage");
        }
    }

    /**
     * With no stored users, the active user becomes the builder's pending id, or an empty id if
     * none was given, and the pending id is cleared after use. With users present, the current
     * user is refreshed.
     */
    public void start()
    {
        if (usersStorage.getUserCount() == 0) {
            if (pendingUserId != null) {
                usersStorage.setActiveUserId(pendingUserId);
                pendingUserId = null;
            } else {
                usersStorage.setActiveUserId("");
            }

        } else {
            usersStorage.refreshUser();
        }
        usersStorage.flushUserData();
        usersStorage.syncDeviceUserId();
        if (Environment.isNewInstall(context)) {
            usersStorage.setPaused(true);
        }
    }


    /**
     * Every builder call writes into one SdkConfig instance, and build returns that same instance,
     * so builder calls made after build still change it.
     */
    public static class Builder {

        private SdkConfig config;

        public Builder(Context context) {
            config = new SdkConfig(context);
        }

        public Builder withAppKey(String key) {
            config.appKey = key;
            return this;
        }

        public SdkConfig build() {
            return config;
        }

        public Builder withPendingUserId(String pendingUserId) {
            config.pendingUserId = pendingUserId;
            return this;
        }

        public Builder withSecretKey(String secretKey) {
            config.secretKey = secretKey;
            return this;
        }
    }

    /**
     * Any exception from either save is logged at debug level and swallowed; if the first save
     * throws, the user storage is not written.
     */
    public void saveStorages() {
        try {
            StorageUtils.saveObject(context, settings,
                    NetworkConfig.className, true);

            StorageUtils.saveObject(context, usersStorage,
                    "UsersStorages", true);
        } catch (Exception e) {
            DevLog.debug("ElteNix", e.getMessage());
        }

    }

}
