/*
 * Uploads queued metric storages to a worker server, and asks a balancer which worker to use.
 * requestWorkerServer waits for the advertising id lookup to finish. Then fetchWorkerServer posts
 * a signed request with the cached config version, turns the reply into a NetworkConfig and hands
 * it to the callback on the main thread. sendToServer needs a config with a non-empty worker;
 * without one the storages go straight back into the saved user-state queue. Otherwise a device id
 * is resolved, a StorageRequest is built, and sendStorage posts the storages one at a time,
 * starting each send from the previous success.
 */
package com.eltenix.core.logic;

import android.content.Context;
import android.os.Handler;

import com.eltenix.core.utils.AdvertisingIdListener;
import com.eltenix.core.utils.DeviceIdCallback;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.StorageUtils;
import com.eltenix.core.utils.log.DevLog;
import com.eltenix.core.utils.request.StorageRequest;
import com.eltenix.core.network.ConfigCallback;
import com.eltenix.core.network.HttpRequest;
import com.eltenix.core.network.HttpRequestTask;
import com.eltenix.core.network.HttpResponse;
import com.eltenix.core.network.ResponseListener;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.internal.data.params.BalancerRequestParams;

public class MetricsSender {

    public static final String LOG_TAG = "c";

    /**
     * Storages given here are either sent or put back into the saved queue, so none are dropped
     * when no worker is known. A null config and an empty worker URL both count as no active
     * server.
     */
    static void sendToServer(final Context context, final NetworkConfig config, final ArrayList<MetricsStorage> metricsStorages) {
        if (config == null || config.getWorker().length() == 0) {
            DevLog.debug(LOG_TAG, "Not active node server. Save ...");
            saveStorages(metricsStorages);
            return;
        }
        // The resolved id becomes uid and the second value, cssid, becomes prevUid; both go with
        // every storage in this batch.
        DeviceUtils.resolveDeviceId(context, new DeviceIdCallback() {
            @Override
            public void onDeviceIdResolved(String deviceId, String cssid) {
                StorageRequest storageRequest = new StorageRequest();
                storageRequest.setUid(deviceId);
                storageRequest.setPrevUid(cssid);
                storageRequest.setConfig(config);
                storageRequest.setStorages(metricsStorages);
                storageRequest.prepareStorages();
                storageRequest.prepareParams();
                MetricsSender.sendStorage(storageRequest);
            }
        });
    }

    /**
     * The resolved advertising values are not read here; the callback only starts
     * fetchWorkerServer, so the balancer is asked only after the lookup completes.
     */
    public static void requestWorkerServer(final Context context, final ConfigCallback callback) {
        DeviceUtils.requestAdvertisingId(context, new AdvertisingIdListener() {
            @Override
            public void onAdvertisingIdResolved(String advertisingId, boolean trackInRestrictedZone) {
                MetricsSender.fetchWorkerServer(context, callback);
            }
        });
    }

    /**
     * Posting to the main looper makes the callback run on the UI thread, whatever thread the HTTP
     * response arrived on.
     */
    private static void notifyWorker(Context context, final ConfigCallback callback, final NetworkConfig config) {
        Handler handler = new Handler(context.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onConfigReceived(config);
            }
        });
    }

    // Sends queued storages one by one; on failure the rest are put back for a later attempt.
    private static void sendStorage(final StorageRequest storageRequest) {
        // Each call takes one storage. A null result ends the chain, so an empty request sends
        // nothing and starts no task.
        final MetricsStorage storage = storageRequest.pollStorage();
        final NetworkConfig config = storageRequest.getConfig();

        if (storage != null) {
            boolean isUseCustomUDID = config.isUseCustomUDID();
            String json = storage.toJson().toString();
            // Posted to the worker's /core path with the API key and both user ids. cuid and pcuid
            // are added only when the config asks for custom UDIDs, taken from the storage key and
            // the storage's user id.
            HttpRequest httpRequest = new HttpRequest(config.getWorker() + "/core");

            httpRequest.addParam("id", SdkCore.getInstance().getApiKey());
            httpRequest.addParam("uid", storageRequest.getUid());
            httpRequest.addParam("prev", storageRequest.getPrevUid());
            if (isUseCustomUDID) {
                httpRequest.addParam("cuid", storage.getStorageKey());
                httpRequest.addParam("pcuid", storage.getUserId());
            }
            httpRequest.setSigned(true);
            httpRequest.setPostBody(json.getBytes());

            new HttpRequestTask(new ResponseListener() {
                @Override
                public void onResponse(HttpResponse response) {
                    // Only status 200 counts as success and polls the next storage. Any other
                    // status puts the failed storage back at index 0 of the storages still held by
                    // the request and saves them all, which ends the chain.
                    if (response.getStatusCode() == 200) {
                        DevLog.debug("ElteNix", "Metric storage has been send successfully");
                        MetricsSender.sendStorage(storageRequest);
                    } else {
                        ArrayList<MetricsStorage> metrics = storageRequest.getStorages();
                        metrics.add(0, storage);
                        MetricsSender.saveStorages(metrics);
                    }
                }
            }).execute(new HttpRequest[]{httpRequest});
        }
    }

    /**
     * Prepends the storages to the active user's queue and persists core state at once, so they
     * are kept for the next send.
     */
    private static void saveStorages(ArrayList<MetricsStorage> metrics) {
        UserTrackingState data = SdkCore.getInstance().getUserData();

        data.addStoragesToQueue(metrics);
        SdkCore.getInstance().saveState();
    }

    private static void fetchWorkerServer(final Context context, final ConfigCallback callback) {
        // The cached config supplies the version sent to the balancer; with nothing cached, null
        // goes into the request params.
        final NetworkConfig ntCachedConfig = StorageUtils.loadObject(context, NetworkConfig.class, NetworkConfig.className, true);
        // A JVM system property can override the balancer address; otherwise the built-in default
        // is used.
        final HttpRequest httpRequest = new HttpRequest(System.getProperty("eltenix.balancer.url", "https://balancer.eltenix.com/web"));
        httpRequest.addParam("f", "get_worker_server_url_v3");
        httpRequest.addParam("id", SdkCore.getInstance().getApiKey());
        httpRequest.setSigned(true);

        String postBody = new BalancerRequestParams(context, ntCachedConfig != null ? ntCachedConfig.getConfigVersion() : null).toJson().toString();
        httpRequest.setPostBody(postBody.getBytes());

        HttpRequestTask httpRequestTask = new HttpRequestTask(new ResponseListener() {
            @Override
            public void onResponse(HttpResponse response) {
                NetworkConfig configFromResponse = null;
                try {
                    String body = response.getBody();
                    if (body != null && !body.equals("")) {
                        JSONObject responseObject = new JSONObject(response.getBody());
                        // A missing result reads as -1 and takes the else branch, which builds the
                        // config from the whole reply.
                        int result = responseObject.optInt("result", -1);
                        String serverUrl = responseObject.optString("worker");
                        int timeForRequest = responseObject.optInt("timeForRequest");
                        int countForRequest = responseObject.optInt("countForRequest");
                        int eventParamsCount = responseObject.optInt("eventParamsCount");

                        if (result >= 0) {

                            // 0 reuses the cached config, 1 builds a new one from the reply, and 2
                            // reuses the cache after clearing its exclusions and resetting its
                            // version. Any other non-negative code, or a missing cache, ends in an
                            // empty NetworkConfig.
                            switch (result) {
                                case 0:
                                    configFromResponse = ntCachedConfig;
                                    break;
                                case 1:
                                    configFromResponse = new NetworkConfig(responseObject);
                                    break;
                                case 2:
                                    configFromResponse = ntCachedConfig;
                                    if (configFromResponse != null) {
                                        configFromResponse.clearExclusions();
                                        configFromResponse.resetConfigVersion();
                                    }
                                    break;
                            }

                            if (configFromResponse == null) {
                                configFromResponse = new NetworkConfig();
                            }

                            // Whichever branch ran, the worker URL, timing, count limits and
                            // custom-UDID flag come from this reply. Absent numbers read as 0 and
                            // an absent worker as an empty string, which sendToServer treats as no
                            // active server.
                            configFromResponse.setWorker(serverUrl);
                            configFromResponse.setTimeForRequest(timeForRequest);
                            configFromResponse.setCountForRequest(countForRequest);
                            configFromResponse.setEventParamsCount(eventParamsCount);
                            boolean useCustomUDID = responseObject.optBoolean("useCustomUDID", false);
                            configFromResponse.setUseCustomUDID(useCustomUDID);
                        } else {
                            configFromResponse = new NetworkConfig(responseObject);
                        }
                    }
                } catch (JSONException ex) {
                    // A malformed body is logged and, like an empty body, ends in an empty
                    // NetworkConfig, so the callback is still called.
                    DevLog.error("ElteNix", "", ex);
                }
                if (configFromResponse == null) {
                    configFromResponse = new NetworkConfig();
                }
                // With a null callback the resolved config is simply discarded.
                if (callback != null) {
                    MetricsSender.notifyWorker(context, callback, configFromResponse);
                }
            }
        });
        httpRequestTask.execute(new HttpRequest[]{httpRequest});
    }
}
