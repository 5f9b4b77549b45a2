/*
 * Holds one user's persistent tracking state: level and id, queued MetricsStorage batches capped
 * at 100 with the oldest dropped, transaction ids, completed tutorial steps, preferences, the sent
 * referral, a progression aggregate and session times. readObject restores fields one by one from
 * the stream, so streams that lack a field or use the old storages name still load. Some stored
 * fields are read and discarded. Because deserialization may leave progressionEvent or
 * playerPreferences null, accessors create them lazily.
 */
package com.eltenix.core.logic;

import com.eltenix.core.data.consts.Gender;
import com.eltenix.core.data.metrics.ReferralMetric;
import com.eltenix.core.data.metrics.aggregated.progressionevent.ProgressionMetric;
import com.eltenix.core.logic.people.PlayerPreferences;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserData implements Serializable{

    private static final long serialVersionUID = 2L;
    public final static String className = UserData.class.getSimpleName();

    private int level = 1;

    private String userId = "";

    /**
     * Oldest batch at index 0. addMetricsStorage appends, prependMetricsStorages inserts at the
     * front, and drainMetricsStorages empties the list.
     */
    private ArrayList<MetricsStorage> metricsStorages;
    private ArrayList<String> transactionIds;
    private ArrayList<Integer> tutorialSteps;
    private PlayerPreferences playerPreferences;
    private ReferralMetric referralMetric;

    private String savedAdvertisingIds;
    private String savedUdids;
    private String prevUserId;
    private ProgressionMetric progressionEvent;

    private long lastBackgroundTime;
    private long lastForegroundTime;
    private long installDate;

    private long sessionId;
    private boolean isCollectResources;

    public UserData() {
        metricsStorages = new ArrayList<>();
        transactionIds = new ArrayList<>();
        tutorialSteps = new ArrayList<>();
        this.playerPreferences = new PlayerPreferences();
        progressionEvent = new ProgressionMetric();
    }

    /**
     * Called before every progression access, because readObject can leave this field null.
     */
    private void ensureProgressionEvent() {
        if (progressionEvent == null) {
            progressionEvent = new ProgressionMetric();
        }
    }

    /**
     * An empty list is left unchanged.
     */
    private void removeOldestStorage() {
        if (this.metricsStorages.size() != 0) {
            this.metricsStorages.remove(0);
        }
    }

    /**
     * Reads with readFields instead of defaultReadObject. Each field is assigned only if the
     * stream's class descriptor has it and it was not defaulted.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        ArrayList<MetricsStorage> newList;
        ObjectInputStream.GetField fields = in.readFields();

        ObjectStreamClass descriptor = fields.getObjectStreamClass();

        // Deserialization skips field initializers and the constructor, so a field not assigned
        // here keeps its Java default (0, false or null), not the values set above.
        if (descriptor.getField("level") != null && !fields.defaulted("level")) {
            this.level = fields.get("level", 0);
        }

        if (descriptor.getField("userId") != null && !fields.defaulted("userId")) {
            this.userId = (String) fields.get("userId", "");
        }

        // These values are consumed and discarded; the same holds for lastSendInfoTime, age and
        // gender below.
        if (descriptor.getField("isCheater") != null && !fields.defaulted("isCheater")) {
            fields.get("isCheater", false);
        }

        if (descriptor.getField("installDate") != null && !fields.defaulted("installDate")) {
            this.installDate = fields.get("installDate", 0L);
        }

        // Missing steps become an empty list, so hasTutorialStep and addTutorialStep find a list.
        if (descriptor.getField("tutorialSteps") != null && !fields.defaulted("tutorialSteps")) {
            this.tutorialSteps = (ArrayList<Integer>) fields.get("tutorialSteps", new ArrayList());
        } else {
            this.tutorialSteps = new ArrayList();
        }

        // Older streams hold the stored storages under the name failedStorages.
        String storagesField = descriptor.getField("metricsStorages") != null ? "metricsStorages" : "failedStorages";
        if (descriptor.getField(storagesField) != null && !fields.defaulted(storagesField)) {
            List<MetricsStorage> newMetricsStorages = (List) fields.get(storagesField, new ArrayList<MetricsStorage>());
            // A stored Vector has its elements copied into a new ArrayList; any other list is cast
            // directly.
            if (newMetricsStorages.getClass().getSimpleName().equals("Vector")) {
                newList = new ArrayList<>();
                newList.addAll(newMetricsStorages);
            } else {
                newList = (ArrayList) newMetricsStorages;
            }
        } else {
            newList = new ArrayList<>();
        }
        this.metricsStorages = newList;

        if (descriptor.getField("transactionIds") != null && !fields.defaulted("transactionIds")) {
            this.transactionIds = (ArrayList<String>) fields.get("transactionIds", new ArrayList());
        } else {
            this.transactionIds = new ArrayList();
        }

        if (descriptor.getField("lastSendInfoTime") != null && !fields.defaulted("lastSendInfoTime")) {
            fields.get("lastSendInfoTime", 0L);
        }

        // The saved ids and prevUserId default to an empty string, not null, when absent.
        if (descriptor.getField("savedAdvertisingIds") != null && !fields.defaulted("savedAdvertisingIds")) {
            this.savedAdvertisingIds = (String) fields.get("savedAdvertisingIds", "");
        } else {
            this.savedAdvertisingIds = "";
        }

        if (descriptor.getField("savedUdids") != null && !fields.defaulted("savedUdids")) {
            this.savedUdids = (String) fields.get("savedUdids", "");
        } else {
            this.savedUdids = "";
        }

        if (descriptor.getField("prevUserId") != null && !fields.defaulted("prevUserId")) {
            this.prevUserId = (String) fields.get("prevUserId", "");
        } else {
            this.prevUserId = "";
        }

        if (descriptor.getField("age") != null && !fields.defaulted("age")) {
            fields.get("age", 0);
        }

        if (descriptor.getField("gender") != null && !fields.defaulted("gender")) {
            Gender gender = (Gender) fields.get("gender", null);
        }

        // Left null when absent; getPlayerPreferences and getPlayerPayingFlag handle that.
        if (descriptor.getField("playerPreferences") != null && !fields.defaulted("playerPreferences")) {
            this.playerPreferences = (PlayerPreferences) fields.get("playerPreferences", null);
        }

        if (descriptor.getField("referralMetric") != null && !fields.defaulted("referralMetric")) {
            this.referralMetric = (ReferralMetric) fields.get("referralMetric", null);
        }

        // May stay null; ensureProgressionEvent recreates it on first use.
        if (descriptor.getField("progressionEvent") != null && !fields.defaulted("progressionEvent")) {
            this.progressionEvent = (ProgressionMetric) fields.get("progressionEvent", null);
        }

        if (descriptor.getField("sessionId") != null && !fields.defaulted("sessionId")) {
            this.sessionId = fields.get("sessionId", 0L);
        }

        if (descriptor.getField("lastForegroundTime") != null && !fields.defaulted("lastForegroundTime")) {
            this.lastForegroundTime = fields.get("lastForegroundTime", 0L);
        }

        if (descriptor.getField("lastBackgroundTime") != null && !fields.defaulted("lastBackgroundTime")) {
            this.lastBackgroundTime = fields.get("lastBackgroundTime", 0L);
        }

        if (descriptor.getField("isCollectResources") != null && !fields.defaulted("isCollectResources")) {
            this.isCollectResources = fields.get("isCollectResources", false);
        }
    }

    public long getSessionId() {
        return sessionId;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Returns 1 only when preferences exist and report paying, and 0 otherwise.
     */
    int getPlayerPayingFlag() {
        if (this.playerPreferences != null && this.playerPreferences.isPaying()) {
            return 1;
        }
        return 0;
    }

    /**
     * Hands the caller the current batches and swaps in a new empty list, so storages added
     * afterwards go to the new list and not to the returned one.
     */
    ArrayList<MetricsStorage> drainMetricsStorages() {
        ArrayList<MetricsStorage> copy = new ArrayList<>(this.metricsStorages);
        this.metricsStorages = new ArrayList<>();
        return copy;
    }

    /**
     * Removes the opened progression entries from the aggregate.
     */
    void flushProgressionEvent() {
        ensureProgressionEvent();
        progressionEvent.removeOpened();
    }

    void addTutorialStep(int mark) {
        this.tutorialSteps.add(mark);
    }

    void setInstallDate(long value) {
        this.installDate = value;
    }

    void setReferralMetric(ReferralMetric value) {
        this.referralMetric = value;
    }

    /**
     * Keeps at most 100 batches: at 100 the oldest is removed, then the new one is added, so the
     * size stays 100.
     */
    synchronized void addMetricsStorage(MetricsStorage value) {
        if (this.metricsStorages.size() >= 100) {
            removeOldestStorage();
        }
        this.metricsStorages.add(value);
    }

    /**
     * Skips null batches and any batch containing the al event, then inserts the rest at the front
     * in their given order, ahead of the newer batches.
     */
    void prependMetricsStorages(ArrayList<MetricsStorage> storages) {
        ArrayList<MetricsStorage> cleaned = new ArrayList<>();
        for (MetricsStorage storage : storages) {
            if (storage != null && !storage.containsEvent("al")) {
                cleaned.add(storage);
            }
        }
        this.metricsStorages.addAll(0, cleaned);
    }

    boolean addProgressionEvent(ProgressionMetric event) {
        ensureProgressionEvent();
        // Returns the merge result of the progression aggregate.
        return progressionEvent.merge(event);
    }

    int getProgressionCount() {
        ensureProgressionEvent();
        return progressionEvent.getEntriesCount();
    }

    void setLastBackgroundTime(long value) {
        this.lastBackgroundTime = value;
    }

    void setPrevUserId(String id) {
        this.prevUserId = id;
    }

    /**
     * A null list is replaced by an empty one and the answer is false. Comparison unboxes each
     * stored Integer.
     */
    boolean hasTutorialStep(int step) {
        if (this.tutorialSteps == null) {
            this.tutorialSteps = new ArrayList<>();
            return false;
        }
        for (Integer completed : this.tutorialSteps) {
            if (completed == step) {
                return true;
            }
        }
        return false;
    }

    ProgressionMetric getProgressionEvent() {
        ensureProgressionEvent();
        // Returns the closed entries extracted from the aggregate.
        return progressionEvent.extractClosed();
    }

    public void setLevel(int level) {
        this.level = level;
    }

    void setLastForegroundTime(long value) {
        this.lastForegroundTime = value;
    }

    void setUserId(String value) {
        this.userId = value;
    }

    long getInstallDate() {
        return this.installDate;
    }

    void setSessionId(long sid) {
        this.sessionId = sid;
    }

    long getLastBackgroundTime() {
        return lastBackgroundTime;
    }

    long getLastForegroundTime() {
        return lastForegroundTime;
    }

    public int getLevel() {
        return level;
    }

    ArrayList<String> getProgressionIds() {
        ensureProgressionEvent();
        // Keys of progression entries that are still open.
        return progressionEvent.getOpenedKeys();
    }

    public PlayerPreferences getPlayerPreferences() {
        // Created here when missing.
        if (this.playerPreferences == null) {
            this.playerPreferences = new PlayerPreferences();
        }
        return this.playerPreferences;
    }

    String getPrevUserId() {
        return this.prevUserId;
    }

    ReferralMetric getReferralMetric() {
        return this.referralMetric;
    }

    public String getSavedAdvertisingIds() {
        return savedAdvertisingIds;
    }

    public String getSavedUdids() {
        return savedUdids;
    }

    @Override
    public String toString() {
        return "Level: " + level + " UserId: " + userId;
    }
}
