/*
 * Holds per-user tracking state keyed by user id, where the empty string stands for the default
 * device user. Each key has one UserData and one MetricsStorage, and activeUserId picks the
 * current key. setActiveUserId may rename the default entries to a new id, creates missing entries
 * and records startup metrics. Metrics pass through trackMetric into the active storage unless
 * tracking is disabled. sendStorage swaps the active storage for a fresh one, queues the old one
 * on the user's data and hands the queue to MetricsSender, while session start and engagement are
 * derived from foreground and background times kept in UserData.
 */
package com.eltenix.core.logic;

import android.content.Context;

import com.eltenix.core.data.consts.Gender;
import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.people.PeopleMetric;
import com.eltenix.core.data.metrics.aggregated.progressionevent.ProgressionMetric;
import com.eltenix.core.data.metrics.simple.ApplicationInfo;
import com.eltenix.core.data.metrics.simple.DeviceInfo;
import com.eltenix.core.data.metrics.simple.SessionStart;
import com.eltenix.core.data.metrics.simple.UserEngagement;
import com.eltenix.core.data.metrics.simple.UserInfo;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.log.DevLog;
import com.eltenix.core.utils.profile.BirthdayConverter;
import com.eltenix.core.utils.profile.ProfileCallback;
import com.eltenix.core.utils.profile.ProfileLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import sdk.internal.data.PeopleManager;

public class UserTrackingState implements Serializable {

    /**
     * The state is persisted through Java serialization; changing this value makes previously
     * saved states fail to deserialize.
     */
    private static final long serialVersionUID = 5L;

    /**
     * Key of the active user in both maps. It is null until set, and "" means the default device
     * user.
     */
    private String activeUserId;
    private String appKey;
    private String userAlias;
    private HashMap<String, UserData> userDataStorages;
    private HashMap<String, MetricsStorage> metricsStorages;
    /**
     * Zero means tracking is on; any other value makes trackMetric refuse every metric.
     */
    private int trackingDisabledFlag;

    public UserTrackingState() {
        userDataStorages = new HashMap<String, UserData>();
        metricsStorages = new HashMap<String, MetricsStorage>();
        if (userDataStorages == null)
            userDataStorages = new HashMap<String, UserData>();
        if (metricsStorages == null)
            metricsStorages = new HashMap<String, MetricsStorage>();
        trackingDisabledFlag = 0;
    }

    public void setPaused(boolean paused) {

    }

    boolean track(Metric metric) {
        // Records at the level from getActiveStorageId, which also creates the active entries when
        // they are missing.
        return trackMetric(metric, getActiveStorageId());
    }

    private void loadUserProfile() {
        ProfileLoader.getInstance().loadProfile(new ProfileCallback() {
            @Override
            public void onProfileLoaded(JSONObject response) {
                // optString yields an empty string for an absent key, so a missing or unrecognised
                // gender still records Gender.Unknown.
                String gender = response.optString("gender");
                String birthday = response.optString("birthday");
                if (gender != null) {
                    Gender userGender = Gender.Unknown;
                    if (gender.equals("male"))
                        userGender = Gender.Male;
                    else if (gender.equals("female"))
                        userGender = Gender.Female;
                    PeopleManager.getInstance().setGender(userGender);
                }
                if (birthday != null) {
                    BirthdayConverter converter = new BirthdayConverter();
                    // Only a positive year from the converter is stored; other results leave the
                    // birth year untouched.
                    int year = converter.parseYear(birthday);
                    if (year > 0)
                        PeopleManager.getInstance().setBirthYear(year);
                }
            }
        });
    }

    public String getUserAlias() {
        return userAlias;
    }

    public void setUserAlias(String userAlias) {
        this.userAlias = userAlias;
    }

    public int getUserCount() {
        // Reports zero until an active user is chosen, even if entries were loaded earlier through
        // putUserData.
        if (activeUserId == null) {
            return 0;
        }
        return userDataStorages.size();
    }

    private MetricsStorage getActiveStorage() {
        // Creates an empty storage for the active key on first use, so callers never receive null.
        MetricsStorage storage = metricsStorages.get(activeUserId);
        if (storage == null) {
            storage = new MetricsStorage();
            metricsStorages.put(activeUserId, storage);
        }
        return storage;
    }

    // Replaces the active storage with a fresh one and returns the old one, re-keyed for sending.
    private MetricsStorage migrateStorage() {
        UserData data = getActiveUserData();
        MetricsStorage currentStorage = getActiveStorage();
        // The fresh storage is built at the current level and is given the old storage through
        // copyLevelsAfter. It then takes over the user's current id as key and the previous id as
        // user id.
        MetricsStorage migratedStorage = new MetricsStorage(getActiveStorageId());
        metricsStorages.put(activeUserId, migratedStorage);
        migratedStorage.copyLevelsAfter(getActiveStorageId(), currentStorage);
        migratedStorage.setStorageKey(data.getUserId());
        migratedStorage.setUserId(data.getPrevUserId());
        String prevStorageKey = currentStorage.getStorageKey();
        // The outgoing storage is re-keyed to the resolved id, which for the default user is the
        // advertising id or instance id. If its old key differed, that old key becomes its user
        // id: for example, key "abc" resolved to "xyz" gives key "xyz" and user id "abc".
        String newStorageKey = resolveUserId(this.activeUserId);
        currentStorage.setStorageKey(newStorageKey);
        if (prevStorageKey != null && !prevStorageKey.equals(newStorageKey)) {
            currentStorage.setUserId(prevStorageKey);
        }
        return currentStorage;
    }

    private void trackStartupInfo() {
        SdkCore core = SdkCore.getInstance();
        Context context = core.getContext();
        if (context != null) {
            Metric appInfo = new ApplicationInfo(context);
            trackMetric(appInfo, getActiveStorageId());
            Metric devInfo = new DeviceInfo(context);
            trackMetric(devInfo, getActiveStorageId());
            String userId;
            long installDate;
            // The default user is reported under the advertising id, or the instance id when none
            // is known yet, with install date 0. A named user reports its own id and its stored
            // install date.
            if ("".equals(activeUserId)) {
                userId = DeviceUtils.advertisingId;
                if (userId == null) {
                    userId = DeviceUtils.getInstanceId(context);
                }
                installDate = 0;
            } else {
                userId = activeUserId;
                UserData data = userDataStorages.get(activeUserId);
                if (data == null) {
                    data = new UserData();
                    userDataStorages.put(activeUserId, data);
                }
                installDate = data.getInstallDate();
            }
            Metric userInfo = new UserInfo(context, userId, installDate);
            trackMetric(userInfo, getActiveStorageId());
            core.flushPendingEvents();
        }
    }

    private boolean isSessionExpired(long currentTime, long prevTime, long deltaLimit) {
        // A zero previous time means no background time was recorded, which always starts a
        // session. For example, background at 1000, now 1300 and timeout 300 gives 300 >= 300, so
        // a new session starts.
        return (prevTime == 0 || ((currentTime - prevTime) >= deltaLimit));
    }

    void checkSession() {
        UserData data = getActiveUserData();
        SdkCore core = SdkCore.getInstance();
        NetworkConfig ntConfig = core.getNetworkConfig();
        long prevTime = data.getLastBackgroundTime();
        long currentTime = DeviceUtils.getCurrentTimeSeconds();
        // Compares against the background time written by trackUserEngagement. The session id is
        // the start time in seconds, and the foreground time is updated whether or not a session
        // began.
        if (isSessionExpired(currentTime, prevTime, ntConfig.getSessionTimeout())) {
            SessionStart session = new SessionStart(currentTime);
            track(session);
            PeopleManager.refresh();
            data.setSessionId(currentTime);
        }
        data.setLastForegroundTime(currentTime);
    }

    void trackUserEngagement() {
        UserData data = getActiveUserData();
        long currentTime = DeviceUtils.getCurrentTimeSeconds();
        long lastBgTime = data.getLastForegroundTime();
        // Engagement is the time since the last foreground mark: foreground at 1000 and now 1120
        // gives 120 seconds. Zero or negative spans are not tracked, but the background time is
        // written in every case for the next checkSession.
        long engagementTime = currentTime - lastBgTime;
        if (engagementTime > 0) {
            track(new UserEngagement(engagementTime));
            PeopleManager.refresh();
        }
        data.setLastBackgroundTime(currentTime);
    }

    public UserData getActiveUserData() {
        // Created lazily like getActiveStorage; a UserData made here does not pass through
        // putUserData, so it gets no resolved ids at this point.
        UserData data = userDataStorages.get(activeUserId);
        if (data == null) {
            data = new UserData();
            userDataStorages.put(activeUserId, data);
        }
        return data;
    }

    public boolean isTrackingEnabled() {
        return trackingDisabledFlag == 0;
    }

    /**
     * Progression metrics are merged into the user's current progression event, and that event is
     * stored instead of the metric. All other metrics are filtered against the user's progression
     * ids. Returns false when tracking is off, otherwise whatever the storage reports.
     */
    private boolean trackMetric(Metric metric, int level) {
        if (!isTrackingEnabled()) {
            DevLog.debug("ElteNix", "Tracking was disabled for this device");
            return false;
        }

        UserData data = getActiveUserData();
        MetricsStorage storage = getActiveStorage();

        if (metric instanceof ProgressionMetric) {
            data.addProgressionEvent((ProgressionMetric) metric);
            return storage.addMetric(level, data.getProgressionEvent());
        }
        return storage.addMetricWithFilter(level, metric, data.getProgressionIds());
    }

    private String resolveUserId(String userId) {
        // Falls back from the given id to the advertising id, then to the instance id; an empty
        // string counts as missing at each step.
        if (userId == null || userId.length() == 0) {
            userId = DeviceUtils.getAdvertisingId();
        }
        if (userId == null || userId.length() == 0) {
            Context context = SdkCore.getInstance().getContext();
            userId = DeviceUtils.getInstanceId(context);
        }
        return userId;
    }

    /**
     * Loaded data gets its resolved id if none is set. For a named user it also gets a previous id
     * from the device-level fallback if none is set; for the default key only the id is filled.
     */
    public void putUserData(String userId, UserData userData) {
        if (userId == null) {
            userId = "";
        }
        if (userData.getUserId() == null || userData.getUserId().length() == 0) {
            userData.setUserId(resolveUserId(userId));
        }
        String prevUserId = userData.getPrevUserId();
        if (userId.length() > 0 && (prevUserId == null || prevUserId.length() == 0)) {
            userData.setPrevUserId(resolveUserId(null));
        }
        userDataStorages.put(userId, userData);
    }

    /**
     * Mirrors putUserData for storages: the storage key plays the role of the user id, and the
     * storage's user id plays the role of the previous id.
     */
    public void putMetricsStorage(String userId, MetricsStorage storage) {
        if (userId == null) {
            userId = "";
        }
        if (storage.getStorageKey() == null || storage.getStorageKey().length() == 0) {
            storage.setStorageKey(resolveUserId(userId));
        }
        String prevUserId = storage.getUserId();
        if (userId.length() > 0 && (prevUserId == null || prevUserId.length() == 0)) {
            storage.setUserId(resolveUserId(null));
        }
        metricsStorages.put(userId, storage);
    }

    private void createUserData(String userId) {
        UserData userData = new UserData();
        userData.setUserId(resolveUserId(userId));
        userDataStorages.put(userId, userData);
    }

    private void createMetricsStorage(String userId) {
        MetricsStorage storage = new MetricsStorage();
        String metricsStorageId = resolveUserId(userId);
        storage.setStorageKey(metricsStorageId);
        metricsStorages.put(userId, storage);
    }

    private void ensureUserEntries(String userId) {
        if (userDataStorages.get(userId) == null) {
            createUserData(userId);
        }
        if (metricsStorages.get(userId) == null) {
            createMetricsStorage(userId);
        }
    }

    /**
     * Moves the default user's entries under the new id, so data and metrics collected under ""
     * continue under the named user. The old device id is kept as the previous id on the data and
     * as the user id on the storage; for example, default data with id "A" becomes the entry for
     * "bob" with prevUserId "A".
     */
    private void renameDefaultUser(String userId) {
        UserData data = userDataStorages.get("");
        if (data == null) {
            data = new UserData();
            userDataStorages.put("", data);
        }

        MetricsStorage storage = metricsStorages.get("");
        if (storage == null) {
            // A storage created here starts at the default user's level.
            storage = new MetricsStorage(data.getLevel());
            metricsStorages.put("", storage);
        }

        data.setPrevUserId(data.getUserId());
        storage.setUserId(data.getUserId());

        data.setUserId(userId);
        storage.setStorageKey(userId);

        userDataStorages.remove("");
        metricsStorages.remove("");

        userDataStorages.put(userId, data);
        metricsStorages.put(userId, storage);
    }

    public void setActiveUserId(String userId) {
        // Passing the same id (ignoring case) or null while a user is active does not switch
        // users; the device id is re-synced. Only null also calls refreshUser, because
        // equalsIgnoreCase(null) is false.
        if (activeUserId != null && (activeUserId.equalsIgnoreCase(userId) || userId == null)) {
            syncDeviceUserId();
            if (!activeUserId.equalsIgnoreCase(userId)) {
                refreshUser();
            }
            return;
        }

        // With no active user yet, a null id stands for the default user, as in putUserData.
        if (userId == null) {
            userId = "";
        }
        activeUserId = userId;
        // The default entries are renamed only when the target id has no data yet; an existing
        // user keeps its own entries and the default ones stay in place.
        if (userDataStorages.get("") != null && userDataStorages.get(userId) == null) {
            renameDefaultUser(userId);
        }
        ensureUserEntries(userId);

        DevLog.debug("ElteNix", "Set active userId to " + userId);

        UserData data = userDataStorages.get(activeUserId);
        if (data == null) {
            data = new UserData();
            userDataStorages.put(activeUserId, data);
        }
        // Named users get an install date on first activation; the default user keeps 0, matching
        // trackStartupInfo.
        if (data.getInstallDate() == 0 && !activeUserId.equals("")) {
            data.setInstallDate(DeviceUtils.getCurrentTimeSeconds());
        }
        // Runs before trackStartupInfo, so a changed advertising id is moved into the default
        // entries before the startup metrics are added.
        syncDeviceUserId();
        trackStartupInfo();
    }

    public void syncDeviceUserId() {
        // Applies only to the default user; named users keep their ids.
        if (!"".equals(activeUserId)) {
            return;
        }
        UserData data = getActiveUserData();
        MetricsStorage storage = getActiveStorage();
        String oldUserId = data.getUserId();
        String newUserId = DeviceUtils.advertisingId;
        // Switches only when both ids are known and differ ignoring case. The old id becomes the
        // previous id, and a fresh UserInfo is tracked at the user's level.
        if (newUserId != null && oldUserId != null && !oldUserId.equalsIgnoreCase(newUserId)) {

            data.setUserId(newUserId);
            storage.setStorageKey(newUserId);
            data.setPrevUserId(oldUserId);
            storage.setUserId(oldUserId);
            SdkCore core = SdkCore.getInstance();
            Context context = core.getContext();
            if (context != null) {
                long installDate = data.getInstallDate();
                Metric newUserInfo = new UserInfo(context, newUserId, installDate);
                trackMetric(newUserInfo, data.getLevel());
            }
            core.flushPendingEvents();
        }
    }

    void setStorageCounter(int counter) {
        UserData data = getActiveUserData();
        data.addTutorialStep(counter);
    }

    boolean checkFlag(int flag) {
        UserData data = getActiveUserData();
        return data.hasTutorialStep(flag);
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public int getActiveStorageId() {
        // Falls back to the default user and creates its entries, so tracking before
        // setActiveUserId lands under the "" key.
        if (activeUserId == null) {
            activeUserId = "";
        }
        if (userDataStorages.get(activeUserId) == null) {
            ensureUserEntries(activeUserId);
        }
        UserData data = getActiveUserData();
        return data.getLevel();
    }

    void addStoragesToQueue(ArrayList<MetricsStorage> metricsStorages) {
        UserData data = getActiveUserData();
        data.prependMetricsStorages(metricsStorages);
    }

    int getPendingCount() {
        if (activeUserId != null) {
            UserData data = getActiveUserData();
            MetricsStorage storage = getActiveStorage();
            // The pending total is the paying flag plus the progression count plus the stored
            // metric count; zero makes sendStorage do nothing.
            int isPayer = data.getPlayerPayingFlag();
            int progressionCount = data.getProgressionCount();
            int storedMetrics = storage.getMetricsCount();
            return isPayer + progressionCount + storedMetrics;
        }
        return 0;
    }

    public void sendStorage(Context context, NetworkConfig config) {
        int storagesCount = getPendingCount();
        if (storagesCount > 0) {
            UserData activeData = getActiveUserData();
            // migrateStorage must run before the people metric is added, so that metric lands in
            // the storage being sent and not in the fresh one.
            MetricsStorage active = migrateStorage();
            try {
                PeopleMetric userInfo = getActiveUserData().getPlayerPreferences().getPeopleMetric();
                if (userInfo != null) {
                    active.addMetricWithFilter(getActiveStorageId(), userInfo, activeData.getProgressionIds());
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            activeData.addMetricsStorage(active);
            try {
                // The user's queued storages, with this one added, go to MetricsSender, which puts
                // any it cannot deliver back through addStoragesToQueue on the core's user data.
                ArrayList<MetricsStorage> metricsStorages = activeData.drainMetricsStorages();
                MetricsSender.sendToServer(context, config, metricsStorages);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void flushUserData() {
        UserData data = getActiveUserData();
        data.flushProgressionEvent();
    }

    public String getAppKey() {
        return appKey;
    }

    @Override
    public String toString() {
        StringBuilder buff = new StringBuilder();
        buff.append("ActiveUserId: ").append(activeUserId);
        for (Map.Entry<String, UserData> entry : userDataStorages.entrySet()) {
            buff.append("\n\tDataStorage: ");
            buff.append("\n\t\t").append(entry.getValue().toString());
        }
        return buff.toString();
    }

    public void refreshUser() {
        // Records startup info again, then requests the profile, whose gender and birth year go to
        // PeopleManager when it arrives.
        trackStartupInfo();
        loadUserProfile();
    }
}
