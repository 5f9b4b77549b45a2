/*
 * Holds one send: the current and previous user ids, the network config and a queue of metrics
 * storages. Callers set the fields, then call prepareStorages and prepareParams to drop empty
 * batches and a previous id equal to the uid. pollStorage then hands out batches until it returns
 * null. Batches polled before prepareStorages are not filtered.
 */
package com.eltenix.core.utils.request;

import com.eltenix.core.logic.MetricsStorage;
import com.eltenix.core.logic.NetworkConfig;

import java.util.ArrayList;

/**
 * The batches of one send and the ids they are sent under; pollStorage hands them out in order.
 */
public class StorageRequest {
    private String uid;
    private String prevUid;
    private NetworkConfig config;
    /**
     * Starts empty, so pollStorage on a request with no storages set returns null.
     */
    private ArrayList<MetricsStorage> storages = new ArrayList<>();

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setPrevUid(String prevUid) {
        this.prevUid = prevUid;
    }

    public void setConfig(NetworkConfig config) {
        this.config = config;
    }

    public void setStorages(ArrayList<MetricsStorage> storages) {
        // Copies the list, so later changes to the caller's list do not reach this request. The
        // batches themselves are shared.
        this.storages = new ArrayList<>(storages);
    }

    /**
     * Drops batches with no metric in them.
     */
    public void prepareStorages() {
        ArrayList<MetricsStorage> prepared = new ArrayList<>();
        for (MetricsStorage storage : storages) {
            // Null entries are dropped along with empty ones, and the remaining order is kept.
            if (storage != null && storage.getMetricsCount() > 0) {
                prepared.add(storage);
            }
        }
        storages = prepared;
    }

    /**
     * A previous id equal to the id itself says nothing, so it is not sent.
     */
    public void prepareParams() {
        // A null prevUid is left as it is, and a null uid never matches, so the previous id stays.
        if (prevUid != null && prevUid.equals(uid)) {
            prevUid = null;
        }
    }

    public MetricsStorage pollStorage() {
        // Takes from the front, so batches come out in list order and each call shifts the rest
        // down.
        return storages.isEmpty() ? null : storages.remove(0);
    }

    public NetworkConfig getConfig() {
        return config;
    }

    public String getUid() {
        return uid;
    }

    public String getPrevUid() {
        return prevUid;
    }

    public ArrayList<MetricsStorage> getStorages() {
        // Returns the live list, so removing from it changes what pollStorage hands out.
        return storages;
    }
}
