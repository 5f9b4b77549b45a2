/*
 * Static helpers for device facts: screen size and density, time, hardware strings, and the
 * advertising id. The advertising id is looked up on a background task and cached in static
 * fields. resolveDeviceId ties these together. It reads the user's stored app key and alias as
 * "source:id" pairs, waits for the advertising id, then picks which id to report. When the current
 * id differs from the stored one, it writes back a new "current:stored" pair. Results arrive only
 * through callbacks, usually on the lookup's worker thread.
 */
package com.eltenix.core.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.eltenix.core.logic.SdkCore;
import com.eltenix.core.logic.UserTrackingState;
import com.eltenix.core.utils.log.DevLog;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import device.identity.instance.core.provider.InstanceIdProvider;

import java.util.Date;
import java.util.TimeZone;

public class DeviceUtils {

    /**
     * Null until a lookup succeeds. A failed lookup leaves the last good value in place.
     */
    public static String advertisingId = null;
    /**
     * Limit-ad-tracking flag from the last successful lookup, replayed along with the cached id.
     */
    private static boolean limitAdTracking = false;

    /**
     * Size reported by getMetrics. getRealScreenSize falls back to it before API 17.
     */
    private static Point getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        return new Point(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    private static void fetchAdvertisingId(final Context context, final AdvertisingIdListener listener) {
        try {
            // This probes for Play Services at runtime. If the class is missing, the listener gets
            // (null, false) at once on the calling thread.
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            // Listener calls from this task run on a background thread, not the caller's thread.
            new AsyncTask<Void, Void, String>() {

                // The lookup runs on the AsyncTask worker, because AdvertisingIdClient must not be
                // called on the main thread.
                @Override
                protected String doInBackground(Void... params) {

                    // A cached id is replayed only when there is a listener to receive it. With a
                    // null listener the lookup runs again and refreshes the cache.
                    if(advertisingId != null && listener != null) {
                        // A replay does not query again, so a changed id or tracking setting shows
                        // up only after a lookup with a null listener.
                        listener.onAdvertisingIdResolved(advertisingId, limitAdTracking);
                        return null;
                    } else {
                        String adId = null;
                        try {
                            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                            boolean isLAT = adInfo.isLimitAdTrackingEnabled();
                            adId = adInfo.getId();
                            // The cache is written before the listener runs, so getAdvertisingId
                            // already returns the new id inside the listener.
                            advertisingId = adId;
                            limitAdTracking = isLAT;
                            if(listener != null)
                                listener.onAdvertisingIdResolved(adId, isLAT);
                            return adId;
                        } catch (Exception exception) {
                            // Reached when the lookup throws, for example when Play Services is
                            // unavailable. The cache keeps its old values.
                            DevLog.error("ElteNix", "Error while get AdvertiserID : " + exception.getMessage());
                            if(listener != null)
                                listener.onAdvertisingIdResolved(null, false);
                            return adId;
                        } catch (Error error) {
                            DevLog.error("ElteNix", "Error while get AdvertiserID");
                            if(listener != null)
                                listener.onAdvertisingIdResolved(null, false);
                            return adId;
                        }
                    }
                }
            }.execute();
        } catch (ClassNotFoundException exception) {
            // Nothing is cached in this branch, so every call repeats the class probe.
            DevLog.error("ElteNix", "AdvertisingIdClient class not found. Please connect Google Play Services to your project.");
            if(listener != null)
                listener.onAdvertisingIdResolved(null, false);
        }
    }

    /**
     * Reads the user alias as a "source:id" pair, which resolveDeviceId uses when the app key
     * gives no source. split drops trailing empty parts, so "src:" gives id null, while ":5" gives
     * source "" and id "5".
     */
    private static String[] parseSecondaryIds(UserTrackingState userData) {
        String userAlias = userData.getUserAlias();
        String secondaryId = null;
        String secondarySource = null;
        if (userAlias != null) {
            // "src:123" gives {"src", "123"}. "abc" gives {"abc", null}. Parts after the second
            // ':' are dropped.
            String[] parts = userAlias.split(":");
            secondarySource = parts.length > 0 ? parts[0] : null;
            secondaryId = parts.length > 1 ? parts[1] : null;
        }
        // Always two elements, either of which may be null.
        return new String[] {secondarySource, secondaryId};
    }

    /**
     * Physical size including system bars from API 17, used for the diagonal and the landscape
     * size.
     */
    private static Point getRealScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // getRealSize exists from API 17. Older devices fall back to the metrics size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Point size = new Point();
            display.getRealSize(size);
            return size;
        }

        return getScreenSize(context);
    }

    /**
     * Returns the cache only and never starts a lookup, so it is null until one has succeeded.
     */
    public static String getAdvertisingId() {
        return advertisingId;
    }

    /**
     * Public entry to the lookup. A null listener forces a fresh query that only fills the cache.
     */
    public static void requestAdvertisingId(final Context context, final AdvertisingIdListener listener) {
        fetchAdvertisingId(context, listener);
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public static long getCurrentTimeSeconds() {
        // Integer division truncates the milliseconds.
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Works asynchronously: the callback runs after the advertising id lookup, and the user's app
     * key or alias may be rewritten before it does.
     */
    public static void resolveDeviceId(final Context context,final DeviceIdCallback callback) {
        // With no callback, nothing is resolved and nothing is stored.
        if (callback == null) {
            return;
        }
        // With null user state, parsing and all write-backs are skipped, but an id is still
        // reported.
        UserTrackingState userData = SdkCore.getInstance().getUserData();

        // Read once up front, so every branch in the listener compares against the same instance
        // id.
        final String instanceID = InstanceIdProvider.getInstanceId(context);

        String gameAccountIdSource = null;
        String gameAccountId = null;
        String userIdSource = null;
        String userId = null;

        if (userData != null) {
            // splits the stored identifier pairs into their two parts
            String[] primaryIds = parsePrimaryIds(userData);
            // For example, app key "x:42" gives source "x" and id "42".
            gameAccountIdSource = primaryIds[0];
            gameAccountId = primaryIds[1];
            String[] secondaryIds = parseSecondaryIds(userData);
            userIdSource = secondaryIds[0];
            userId = secondaryIds[1];
        }

        // using a local copy of variable values
        final String gameAccountIdSource0 = gameAccountIdSource;
        final String gameAccountId0 = gameAccountId;
        final String userIdSource0 = userIdSource;
        final String userId0 = userId;
        // The listener is an anonymous class and can capture only effectively final locals, while
        // the originals are reassigned above.
        final UserTrackingState userData0 = userData;

        requestAdvertisingId(context, new AdvertisingIdListener() {
            // The boolean passed here is the limit-ad-tracking flag from the lookup, under the
            // name enabledTracking.
            @Override
            public void onAdvertisingIdResolved(String advertisingId, boolean enabledTracking) {
                // A stored primary pair wins. Otherwise the instance id is used when there is no
                // advertising id or the tracking flag is set. Only then is the raw advertising id
                // stored as the app key.
                if (gameAccountIdSource0 != null) {
                    // For example, app key "A:B", advertising id "X" and the flag clear store
                    // "X:A" as the app key and report ("X", "A").
                    resolveValue(advertisingId, gameAccountIdSource0, gameAccountId0, callback, true, enabledTracking);
                } else if (advertisingId == null || enabledTracking) {
                    if (userIdSource0 != null) {
                        // For example, alias "s:u" with instance id "I" stores the alias "I:s" and
                        // reports ("I", "s"). If the instance id were "s", ("s", "u") is reported
                        // and nothing is stored.
                        resolveValue(instanceID, userIdSource0, userId0, callback, false, enabledTracking);
                    } else {
                        if (userData0 != null) {
                            // Stored without ':', so the next run reads source = instance id and
                            // id = null. That run takes the resolveValue path, finds a match and
                            // reports (id, null) without writing.
                            userData0.setUserAlias(instanceID);
                        }
                        callback.onDeviceIdResolved(instanceID, null);
                    }
                } else {
                    if (userData0 != null) {
                        // This is stored without ':'. On the next run parsePrimaryIds reads it
                        // back as source = this id and id = null.
                        userData0.setAppKey(advertisingId);
                    }
                    // Unlike the first-run instance id branch, this one reports the instance id as
                    // the second value.
                    callback.onDeviceIdResolved(advertisingId, instanceID);
                }
            }

            // picks the primary and secondary identifiers from the current and stored values,
            // storing the new pair when the current value differs from the stored one
            private void resolveValue(String defaultId, String storedId, String backupId, DeviceIdCallback callback,
                                      boolean setupSource, boolean advertisingDisabled) {
                // When all three are null the callback is never called.
                if (defaultId == null && storedId == null && backupId == null)
                    return;
                // The id stands in for a missing source, so a stored (null, "5") is treated as
                // stored "5".
                if (storedId == null && backupId != null)
                    storedId = backupId;
                // The flag passed in is the listener's boolean, so a set flag makes the stored
                // value win for the primary pair.
                if (defaultId == null || setupSource && advertisingDisabled)
                    defaultId = storedId;
                // defaultId is non-null here, because the all-null case has already returned.
                if (defaultId != null && defaultId.equals(storedId)) {
                    if (backupId != null) {
                        // For example, current "B" with stored "B:C" reports ("B", "C") and stores
                        // nothing.
                        callback.onDeviceIdResolved(defaultId, backupId);
                        return;
                    }
                    // With no stored id, the primary path reports the instance id as the second
                    // value and the secondary path reports null. Nothing is written.
                    storedId = setupSource ? instanceID : null;
                } else {
                    // For example, current "A" with stored "B:C" stores "A:B" and reports ("A",
                    // "B"). The pair is read back later with split(":").
                    String combinedId = defaultId + ":" + storedId;

                    // Only one earlier id survives: stored "B:C" with current "A" becomes "A:B"
                    // and "C" is lost. Without user state the pair is reported but not saved, so
                    // the next run sees the old values.
                    if (userData0 != null) {
                        // setupSource picks the field to write: true for the app key (primary
                        // pair), false for the user alias.
                        if (setupSource)
                            userData0.setAppKey(combinedId);
                        else {
                            userData0.setUserAlias(combinedId);
                        }
                    }
                }
                // Reached after a write, or on a match with no backup id. In both cases the second
                // value is the adjusted storedId.
                callback.onDeviceIdResolved(defaultId, storedId);
            }
        });
    }

    public static String getInstanceId(Context context) {
        return InstanceIdProvider.getInstanceId(context);
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * Returns {source, id} parsed from the app key. A null key gives {null, null}, and "a:b:c"
     * gives {"a", "b"}.
     */
    public static String[] parsePrimaryIds(UserTrackingState userData) {
        String appKey = userData.getAppKey();
        String gameAccountIdSource = null;
        String gameAccountId = null;
        if (appKey != null) {
            // Same split rule as parseSecondaryIds, so a value with no ':' yields an id of null.
            String[] parts = appKey.split(":");
            gameAccountIdSource = parts.length > 0 ? parts[0] : null;
            gameAccountId = parts.length > 1 ? parts[1] : null;
            return new String[] {gameAccountIdSource, gameAccountId};
        }
        return new String[] {null, null};
    }

    /**
     * The cast truncates, so a factor of 2.625 gives 420 and 1.33 gives 212.
     */
    public static int getDensityDpi(Context context) {
        // density is relative to 160 dpi, so 1.5 gives 240 and 2.0 gives 320.
        return (int) (context.getResources().getDisplayMetrics().density * 160f);
    }

    /**
     * Uses the real size and the per-axis physical dpi, so the result depends on what the device
     * reports. It is rounded to two decimals.
     */
    public static double getScreenDiagonalInches(Context context) {
        Point point = getRealScreenSize(context);
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // For example, 1080x1920 at 480 dpi on both axes gives 2.25 and 4.0 inches, about 4.59
        // diagonal.
        double x = (double) point.x / displayMetrics.xdpi;
        double y = (double) point.y / displayMetrics.ydpi;
        return MathUtils.roundTo(Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2)), 2);
    }

    public static Point getLandscapeSize(Context context) {
        Point point = getRealScreenSize(context);
        // This is independent of orientation: 1080x1920 and 1920x1080 both give (1920, 1080).
        return new Point(Math.max(point.x, point.y), Math.min(point.x, point.y));
    }

    @SuppressLint("HardwareIds")
    public static String getSerial() {
        return Build.SERIAL;
    }

    /**
     * Negative west of UTC, so UTC-5 gives -18000.
     */
    public static int getTimeZoneOffsetSeconds() {
        // The offset includes daylight saving at this instant, so UTC+3 gives 10800.
        return TimeZone.getDefault().getOffset(new Date().getTime()) / 1000;
    }
}
