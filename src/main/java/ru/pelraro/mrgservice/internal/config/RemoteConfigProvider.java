/*
 * Holds the current remote config in memory, filling it lazily from ConfigStorage and replacing it
 * when a server reply arrives through onLoaded. A valid reply is parsed into an MRGSConfig.
 * updateConfig then stores it, saves it to disk and sends it to every registered listener, all
 * under the instance lock. Replies without an action are ignored silently. Missing or unparsable
 * config data only produces a log line through onError.
 */
package ru.pelraro.mrgservice.internal.config;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.internal.MRGSTransferManager;
import ru.pelraro.mrgservice.internal.RequestQueue;
import ru.pelraro.mrgservice.utils.MRGSJson;

public final class RemoteConfigProvider extends ConfigProvider implements MRGSTransferManager.TransferListener {

    private final ConfigStorage storage;
    private MRGSConfig config;
    private final List<Listener> listeners;

    RemoteConfigProvider() {
        config = null;
        storage = new ConfigStorage();
        listeners = new ArrayList<>();
    }

    private void notifyListeners() {
        if (config != null) {
            // The loop runs over a copy of the list. A listener can therefore call addListener
            // during its callback without disturbing the loop, since the lock is reentrant.
            for (Listener listener : new ArrayList<>(listeners)) {
                listener.onConfigUpdated(config);
            }
        }
    }

    private void persistConfig() {
        if (config != null) {
            storage.save(config);
        }

    }

    private void updateConfig(MRGSConfig newConfig) {
        synchronized (this) {
            config = newConfig;
            persistConfig();
            notifyListeners();
        }
    }

    @Override
    public MRGSConfig getConfig() {
        MRGSConfig loadedConfig = config;
        if (loadedConfig == null) {
            synchronized (this) {
                loadedConfig = config;
                if (loadedConfig == null) {
                    // When nothing is stored, load returns null and config stays null, so the next
                    // call tries the file again.
                    config = loadedConfig = storage.load();
                }
            }
        }
        return loadedConfig;
    }

    @Override
    public void onLoaded(String response, MRGSMap params) {
        MRGSMap map = MRGSJson.mapWithString(response);
        if (map == null || map.valueForKey("action") == null) {
            return;
        }
        if (!map.containsKey("response")) {
            onError(null, "response is null", params);
            return;
        }
        // The reply's "response" object is the config itself. It is turned back into JSON text for
        // MRGSConfig.fromJson.
        MRGSMap responseMap = (MRGSMap) map.get("response");
        if (responseMap == null || responseMap.isEmpty()) {
            onError(null, "response is null", params);
            return;
        }
        try {
            MRGSConfig mrgsConfig = MRGSConfig.fromJson(new JSONObject(responseMap.asJsonString()));
            updateConfig(mrgsConfig);
            MRGSLog.vp(TAG + " update config, successful: " + mrgsConfig.getOriginalJson());
        } catch (JSONException e) {
            onError(null, e.getMessage(), params);
        }
    }

    @Override
    public void onError(MRGSMap msg, String error, MRGSMap params) {
        MRGSLog.vp(TAG + " update config, failed: " + error);
    }

    // Under the lock that updateConfig holds while it copies the list.
    public synchronized void addListener(Listener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void refresh() {
        // Only asks the shared RequestQueue to send its pending requests, and returns without
        // waiting for any reply.
        RequestQueue.getInstance().sendRequests();
    }

}
