/*
 * Resolves one app-wide identifier and delivers it to a callback. getOpenUdid answers at once from
 * the in-memory cachedId. Otherwise a single-thread executor tries, in turn, the value in
 * OpenUdidCache, PlatformIdProvider, AdvertisingIdProvider and finally a locally generated id from
 * resolveId. Ids from the two providers are saved back to the cache. The result reaches the UI
 * thread when the request came from the main thread. Because the executor runs one task at a time,
 * a queued request can find cachedId already set by an earlier one.
 */
package ru.pelraro.mrgservice.internal.identity;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import ru.pelraro.mrgservice.AppUtils;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSPlatform;
import ru.pelraro.mrgservice.utils.StringUtils;
import ru.pelraro.mrgservice.utils.ThreadUtils;
import ru.pelraro.mrgservice.utils.optional.Consumer;

public final class OpenUdid {
    private static final String TAG = "f";
    private static final long timeoutMillis = TimeUnit.SECONDS.toMillis(3);

    private final OpenUdidCache cache;
    private MRGSPlatform platform;
    /**
     * volatile because the executor thread writes it while getOpenUdid reads it on the caller's
     * thread.
     */
    private volatile String cachedId;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private OpenUdid() {
        cache = new OpenUdidCache();
    }


    private static OpenUdid instance = null;

    public static OpenUdid getInstance() {
        OpenUdid result = instance;
        if (result == null) {
            synchronized (OpenUdid.class) {
                result = instance;
                if (result == null) {
                    result = new OpenUdid();
                    instance = result;
                }
            }
        }
        return result;
    }



    // Order of sources: stored value, advertising id, vendor id, device id.
    private void retrieveOpenUdid(Consumer<String> appTrackingConsumer, boolean runInSeparate, Context context) {
        String openUdid;
        if (cachedId == null) {
            String cached = cache.getCachedId();
            openUdid = cached;
            // A stored value listed in invalidIds is treated the same as having no stored value.
            if (cached == null || IdProvider.invalidIds.contains(cached)) {
                // Both providers must have been through init. Otherwise the result is null and
                // cachedId stays unset, so a later call tries again.
                if (PlatformIdProvider.isInitialized() && AdvertisingIdProvider.isInitialized()) {
                    String advertisingId = fetchIdWithRetry(context, PlatformIdProvider.getInstance(),0);
                    // A null, empty or invalid id moves on to the next source; for example, a null
                    // from fetchIdWithRetry on the platform provider leads to
                    // AdvertisingIdProvider.
                    if (!StringUtils.isNotEmpty(advertisingId) || IdProvider.invalidIds.contains(advertisingId)) {
                        openUdid = fetchIdWithRetry(context, AdvertisingIdProvider.getInstance(),0);
                        if (!StringUtils.isNotEmpty(openUdid) || IdProvider.invalidIds.contains(openUdid)) {
                            openUdid = resolveId(context);
                            // This id is kept in memory and is not passed to cache.saveId. With an
                            // empty cache, a new instance therefore runs the provider chain again
                            // before reaching resolveId.
                            cachedId = openUdid;
                            MRGSLog.vp(TAG + "#retrieveOpenUDID, was set from device id: " + cachedId);
                        } else {
                            cachedId = openUdid;
                            MRGSLog.vp(TAG + "#retrieveOpenUDID, was set from vendor id: " + cachedId);
                            cache.saveId(cachedId);
                        }
                    } else {
                        cachedId = advertisingId;
                        openUdid = cachedId;
                        MRGSLog.vp(TAG + "#retrieveOpenUDID, was set from advertising id: " + cachedId);
                        cache.saveId(cachedId);
                    }
                } else {
                    openUdid = null;
                    MRGSLog.error(TAG + "#retrieveOpenUDID, return null, because MRGService wasn't initialized");
                }
            } else {
                cachedId = openUdid;
                MRGSLog.vp(TAG + "#retrieveOpenUDID, was restored from storage: " + cachedId);
            }
        } else {
            openUdid = cachedId;
        }
        deliver(appTrackingConsumer, openUdid, runInSeparate);
    }

    private void retrieveOpenUdidAsync(Context context, Consumer<String> callback) {
        // Checked on the calling thread before submitting, because inside the executor the check
        // would always be false.
        boolean runInSeparate = ThreadUtils.isMainThread();
        executor.submit(() -> retrieveOpenUdid(callback, runInSeparate, context));
    }

    private void deliver(Consumer<String> action, String id, boolean runInSeparate) {
        if (runInSeparate) {
            // Posting through runOnUiThread means a caller on the main thread gets its id on that
            // thread and not on the executor.
            ThreadUtils.runOnUiThread(() -> action.accept(id));
        } else {
            action.accept(id);
        }
    }

    public String resolveId(Context context) {
        // Any platform other than FACEBOOK_CLOUD, including null when setPlatform was never
        // called, takes the Android id path.
        if (this.platform == MRGSPlatform.FACEBOOK_CLOUD) {
            return getOrCreateFacebookId();
        } else {
            return getOrCreateOpenUdid(context);
        }
    }

    private String getOrCreateFacebookId() {
        String savedId = AppUtils.readString("fbid", null);
        if (savedId == null) {
            savedId = UUID.randomUUID().toString();
            AppUtils.writeString("fbid", savedId);
        }
        return savedId;
    }

    public String getOrCreateOpenUdid(Context context) {
        String openuid = AppUtils.readString("OpenUdid", null);
        if (openuid == null) {
            String androidId = readAndroidId(context);
            String emulatorId = "9774d56d682e549c";
            // An Android id equal to the fixed value, or shorter than 15 characters, is replaced
            // by a random UUID. A missing id reads as "" (length 0) and so also gets a UUID. The
            // chosen value is written under OpenUdid, and later calls read it back first.
            if (androidId.equals(emulatorId) || androidId.length() < 15) {
                androidId = UUID.randomUUID().toString();
            }
            openuid = androidId;
            AppUtils.writeString("OpenUdid", openuid);
        }
        return openuid;
    }

    private String readAndroidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public void getOpenUdid(Context context, Consumer<String> action) {
        if (this.cachedId != null) {
            // With a cached id the callback runs synchronously on the caller's thread, unlike the
            // asynchronous path.
            action.accept(this.cachedId);
        } else {
            retrieveOpenUdidAsync(context, action);
        }
    }


    public void setPlatform(MRGSPlatform platform) {
        this.platform = platform;
    }

    /**
     * Only TimeoutException is retried. Attempts 0, 1 and 2 sleep 3, 6 and 9 seconds before trying
     * again, so there are at most four fetches and 18 seconds of waiting before giving up with
     * null. Other exceptions, including a NullPointerException from a null info, return null at
     * once.
     */
    String fetchIdWithRetry(Context context, IdProvider provider, int invocationNumber) {
        String providerName = provider.getClass().getSimpleName();
        try {
            IdProvider.AdvertisingInfo adInfo = provider.fetchInfo(context);
            return adInfo.getId();
        } catch (TimeoutException e) {
            if (invocationNumber < 3) {
                ThreadUtils.sleep(timeoutMillis * (invocationNumber + 1));
                return fetchIdWithRetry(context, provider, invocationNumber + 1);
            } else {
                MRGSLog.error(providerName + " Couldn't retrieve id, because of timeout", e);
                return null;
            }

        } catch (Exception e) {
            MRGSLog.error(providerName + " Couldn't retrieve id", e);
            return null;
        } catch (NoClassDefFoundError e) {
            MRGSLog.error(providerName + " didn't have dependencies", e);
            return null;
        }
    }

}
