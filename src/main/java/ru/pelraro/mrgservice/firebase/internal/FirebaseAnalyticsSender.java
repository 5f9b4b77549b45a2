/*
 * Turns in-app purchases, cumulative play time and free-form app events into Firebase Analytics
 * events. initialize must run first, because every send path logs through the analytics instance
 * it sets. A purchase starts in sendPurchase, which takes the product id, micro-price and currency
 * from the purchase JSON. It then moves to sendPurchaseEvents, which logs a base event, the USD
 * price-threshold events and one event for each registration window the purchase falls in. The
 * registration time is read from a stored Base64 archive that decodeSessionMap unpacks. The
 * session-time milestones compare the stored total with the last total that
 * reportCumulativeSessionTime persisted.
 */
package ru.pelraro.mrgservice.firebase.internal;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.AppUtils;
import ru.pelraro.mrgservice.MRGSArchive;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.firebase.MRGSFirebaseAnalytics;
import ru.pelraro.mrgservice.internal.ServiceKeys;
import ru.pelraro.mrgservice.utils.MRGSJson;
import ru.pelraro.mrgservice.utils.StringUtils;

public final class FirebaseAnalyticsSender extends MRGSFirebaseAnalytics {

    // seconds
    private static final long ONE_DAY_SECONDS = TimeUnit.DAYS.toSeconds(1);
    /**
     * Registration windows, compared inclusively with the seconds elapsed since registration; one
     * week is 604800 s.
     */
    private static final long ONE_WEEK_SECONDS = TimeUnit.DAYS.toSeconds(7);
    private static final long TWO_WEEKS_SECONDS = TimeUnit.DAYS.toSeconds(14);
    private static final long FOUR_WEEKS_SECONDS = TimeUnit.DAYS.toSeconds(28);
    private static final long NINETY_DAYS_SECONDS = TimeUnit.DAYS.toSeconds(90);

    // seconds
    private static final long THIRTY_MINUTES_SECONDS = TimeUnit.MINUTES.toSeconds(30);
    /**
     * Play-time milestones in seconds, e.g. one hour is 3600. They are compared with the stored
     * cumulative total.
     */
    private static final long ONE_HOUR_SECONDS = TimeUnit.HOURS.toSeconds(1);
    private static final long TWO_HOURS_SECONDS = TimeUnit.HOURS.toSeconds(2);
    private static final long THREE_HOURS_SECONDS = TimeUnit.HOURS.toSeconds(3);

    /**
     * Null until initialize runs; sendEvent and the purchase paths call it without a check.
     */
    private FirebaseAnalytics analytics;
    /**
     * Set only by reportSessionTimeOnce, and only gates the session-time report; initialize does
     * not touch it.
     */
    private boolean initialized = false;

    /**
     * Base64-decodes with the DEFAULT flags, decrypts with the archive key, then unarchives.
     * Returns null when the result is not an MRGSMap.
     */
    private MRGSMap decodeSessionMap(String b64) {
        byte[] sessionBytes = Base64.decode(b64, Base64.DEFAULT);
        final byte[] key = ServiceKeys.getKey(ServiceKeys.ARCHIVE_KEY).getBytes();
        sessionBytes = AppUtils.decrypt(sessionBytes, key);

        final Object object = MRGSArchive.unarchive(sessionBytes);
        if (object instanceof MRGSMap) {
            return (MRGSMap) object;
        }

        return null;
    }

    /**
     * Read with a default of 0. reportCumulativeSessionTime treats it as seconds and divides by 60
     * to log minutes.
     */
    private long getAllSessionTime() {
        return AppUtils.getIntValue("allSessionKey", 0);
    }

    /**
     * Every window event reuses the base event's bundle. The windows overlap, so one purchase can
     * fire several: bought 3 days after registration, it logs Purchases7D, 14D, 28D and 90D but
     * not 1D, plus the Unique variants when isFirstPurchase. Without a register time (-1), only
     * the base and threshold events go out.
     */
    private void sendPurchaseEvents(String productId, double price, String currency, double usdPrice, int quantity, boolean isFirstPurchase) {
        MRGSLog.function();

        final Bundle bundle = new Bundle();
        bundle.putString("sku", productId);
        bundle.putDouble("price_local", price);
        bundle.putString("currency_local", currency);
        bundle.putInt("is_first_payment", isFirstPurchase ? 1 : 0);
        bundle.putLong("quantity", quantity);
        // value is the USD total across all units, while price_local stays per unit; e.g. usdPrice
        // 1.99 with quantity 3 gives a value of about 5.97.
        bundle.putDouble("value", usdPrice * quantity);
        bundle.putString("currency", "USD");

        final String actionString = "mrgs_valid_inapp_purchase";

        MRGSLog.d(String.format(
                "MRGSFirebase: Sending event - %s with parameters - %s",
                actionString,
                bundle.toString()
        ));

        analytics.logEvent(actionString, bundle);

        // Thresholds use the unit USD price, not the total: usdPrice 4.99 with quantity 3 fires
        // only the 5-dollar event.
        sendPriceThresholdEvents(usdPrice);

        final int registerTime = getRegisterTime();
        // -1 stands for no stored archive, an archive that is not a map, or a map without the
        // register time.
        if (registerTime >= 0) {
            if (isWithinOneDay(registerTime)) {
                MRGSLog.d("MRGSFirebase Purchases1D");
                analytics.logEvent("Purchases1D", bundle);
                if (isFirstPurchase) {
                    MRGSLog.d("MRGSFirebase UniquePurchases1d");
                    analytics.logEvent("UniquePurchases1d", bundle);
                }
            }
            if (isWithinOneWeek(registerTime)) {
                analytics.logEvent("Purchases7D", bundle);
                MRGSLog.d("MRGSFirebase Purchases7D");

                if (isFirstPurchase) {
                    MRGSLog.d("MRGSFirebase UniquePurchases7d");
                    analytics.logEvent("UniquePurchases7d", bundle);
                }
            }
            if (isWithinTwoWeeks(registerTime)) {
                analytics.logEvent("Purchases14D", bundle);
                MRGSLog.d("MRGSFirebase Purchases14D");

                if (isFirstPurchase) {
                    MRGSLog.d("MRGSFirebase UniquePurchases14d");
                    analytics.logEvent("UniquePurchases14d", bundle);
                }
            }
            if (isWithinFourWeeks(registerTime)) {
                analytics.logEvent("Purchases28D", bundle);
                MRGSLog.d("MRGSFirebase Purchases28D");

                if (isFirstPurchase) {
                    MRGSLog.d("MRGSFirebase UniquePurchases28d");
                    analytics.logEvent("UniquePurchases28d", bundle);
                }
            }
            if (isWithinNinetyDays(registerTime)) {
                analytics.logEvent("Purchases90D", bundle);
                MRGSLog.d("MRGSFirebase Purchases90D");

                if (isFirstPurchase) {
                    MRGSLog.d("MRGSFirebase UniquePurchases90d");
                    analytics.logEvent("UniquePurchases90d", bundle);
                }
            }
        } else {
            MRGSLog.d("MRGSFirebase no register time");
        }
    }

    /**
     * Thresholds are cumulative and sit just under round figures. Each test is strictly greater,
     * so 9.99 fires both the 5 and 10 dollar events and 4.80 fires none. These events carry no
     * parameters.
     */
    private void sendPriceThresholdEvents(double usdPrice) {
        if (usdPrice > 4.8) {
            analytics.logEvent("mrgs_valid_inapp_5_dollars_plus", null);
            MRGSLog.d("Sending action - mrgs_valid_inapp_5_dollars_plus");
        }

        if (usdPrice > 9.8) {
            analytics.logEvent("mrgs_valid_inapp_10_dollars_plus", null);
            MRGSLog.d("Sending action - mrgs_valid_inapp_10_dollars_plus");
        }

        if (usdPrice > 49.8) {
            analytics.logEvent("mrgs_valid_inapp_50_dollars_plus", null);
            MRGSLog.d("Sending action - mrgs_valid_inapp_50_dollars_plus");
        }

        if (usdPrice > 99.8) {
            analytics.logEvent("mrgs_valid_inapp_100_dollars_plus", null);
            MRGSLog.d("Sending action - mrgs_valid_inapp_100_dollars_plus");
        }
    }

    /**
     * A milestone fires only when the current total has reached it and the last persisted total
     * had not. E.g. a last total of 2400 s (40 min) and a current total of 7800 s (130 min) logs
     * the 60 and 120 minute events: 30 was crossed earlier and 180 is not reached.
     */
    private void reportCumulativeSessionTime() {
        final long time = getAllSessionTime();
        final long lastSessionTime = AppUtils.getLongValue("games.my.mrgs.firebase:last_reported_total_session_time", 0);

        MRGSLog.vp(String.format(Locale.ENGLISH, "Received cumulative session time - %d min. Last reported - %d min.",
                time / 60, lastSessionTime / 60));
        // 30 min
        if (time >= THIRTY_MINUTES_SECONDS && lastSessionTime < THIRTY_MINUTES_SECONDS) {
            analytics.logEvent("mrgs_cumulative_session_time_30min", null);
        }
        // 60 min
        if (time >= ONE_HOUR_SECONDS && lastSessionTime < ONE_HOUR_SECONDS) {
            analytics.logEvent("mrgs_cumulative_session_time_60min", null);
        }
        // 120 min
        if (time >= TWO_HOURS_SECONDS && lastSessionTime < TWO_HOURS_SECONDS) {
            analytics.logEvent("mrgs_cumulative_session_time_120min", null);
        }
        // 180 min
        if (time >= THREE_HOURS_SECONDS && lastSessionTime < THREE_HOURS_SECONDS) {
            analytics.logEvent("mrgs_cumulative_session_time_180min", null);
        }

        // Persisting the total after the checks makes it the baseline for the next call, so a
        // milestone is not logged again for the same stored history.
        AppUtils.putLongValue("games.my.mrgs.firebase:last_reported_total_session_time", time);
    }

    /**
     * Returns -1 when no archive is stored, when decodeSessionMap yields no map, or when the map
     * lacks applicationRegisterTime. Otherwise it returns the stored value, which the isWithin
     * checks read as seconds.
     */
    int getRegisterTime() {
        final String b64 = AppUtils.readString("MRGServiceApplication", null);
        if (b64 == null) {
            return -1;
        }

        final MRGSMap sessionMap = decodeSessionMap(b64);
        if (sessionMap == null) {
            return -1;
        }

        return (int) sessionMap.get("applicationRegisterTime", -1);
    }

    void initialize(Context context) {
        FirebaseApp.initializeApp(context);
        analytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * The elapsed time is in int seconds. A register time later than now gives a negative value
     * and false. The limit is inclusive, so exactly 86400 s after registration still counts.
     */
    boolean isWithinOneDay(int registerTime) {
        final int current = (int) AppUtils.currentTimeSeconds();
        final int timeSince = current - registerTime;

        return timeSince >= 0 && timeSince <= ONE_DAY_SECONDS;
    }

    /**
     * Same test with the 28-day limit of 2419200 s; the other window checks differ only in their
     * limit.
     */
    boolean isWithinFourWeeks(int registerTime) {
        final int current = (int) AppUtils.currentTimeSeconds();
        final int timeSince = current - registerTime;

        return timeSince >= 0 && timeSince <= FOUR_WEEKS_SECONDS;
    }

    boolean isWithinOneWeek(int registerTime) {
        final int current = (int) AppUtils.currentTimeSeconds();
        final int timeSince = current - registerTime;

        return timeSince >= 0 && timeSince <= ONE_WEEK_SECONDS;
    }

    boolean isWithinNinetyDays(int registerTime) {
        final int current = (int) AppUtils.currentTimeSeconds();
        final int timeSince = current - registerTime;

        return timeSince >= 0 && timeSince <= NINETY_DAYS_SECONDS;
    }

    boolean isWithinTwoWeeks(int registerTime) {
        final int current = (int) AppUtils.currentTimeSeconds();
        final int timeSince = current - registerTime;

        return timeSince >= 0 && timeSince <= TWO_WEEKS_SECONDS;
    }

    /**
     * Only the first call on an instance reports; later calls return at once.
     */
    void reportSessionTimeOnce() {
        if (!initialized) {
            initialized = true;

            reportCumulativeSessionTime();
        }
    }

    /**
     * Returns without logging if the JSON does not parse, or if it lacks any of productId,
     * price_amount_micros, price_currency_code or type. The local price and currency come from the
     * JSON; the USD price, quantity and first-purchase flag are passed through.
     */
    void sendPurchase(String json, String sku, String currency, double usdPrice, int quantity, boolean isFirstPurchase) {
        final MRGSMap map = MRGSJson.mapWithString(json);
        if (map == null) {
            return;
        }

        final Object sId = map.get("productId");
        final Object price = map.get("price_amount_micros");
        final Object officialCurrency = map.get("price_currency_code");
        final Object type = map.get("type");

        if (sId == null || price == null || officialCurrency == null || type == null) {
            return;
        }

        // Converts micros to units: 1990000 becomes 1.99. toString lets a number or a numeric
        // string parse alike; anything else throws NumberFormatException.
        final double finalPrice = Double.valueOf(price.toString()) * 0.000001;
        final String finalSId = (String) sId;
        final String finalCurrency = officialCurrency.toString();

        sendPurchaseEvents(finalSId, finalPrice, finalCurrency, usdPrice, quantity, isFirstPurchase);
    }

    /**
     * Drops the event when StringUtils.isEmpty holds for the name or when extras is null.
     */
    @Override
    public void sendEvent(String actionName, Bundle extras) {
        MRGSLog.function();

        if (!StringUtils.isEmpty(actionName) && extras != null) {
            analytics.logEvent(actionName, extras);
        }
    }

    /**
     * Converts the map to a Bundle and delegates to the Bundle overload, applying the same name
     * and null checks first.
     */
    @Override
    public void sendEvent(String actionName, Map<String, Object> extras) {
        MRGSLog.function();

        if (!StringUtils.isEmpty(actionName) && extras != null) {
            final Bundle bundle = new Bundle();

            // String, Integer, Long, Boolean, Float and Double values are copied; any other type
            // is dropped. If nothing is copied, the event still goes out with an empty bundle.
            for (Map.Entry<String, Object> item : extras.entrySet()) {
                if (item.getValue() instanceof String) {
                    bundle.putString(item.getKey(), (String) item.getValue());
                }
                if (item.getValue() instanceof Integer) {
                    bundle.putInt(item.getKey(), (int)item.getValue());
                }
                if (item.getValue() instanceof Boolean) {
                    bundle.putBoolean(item.getKey(), (boolean)item.getValue());
                }
                if (item.getValue() instanceof Float) {
                    bundle.putFloat(item.getKey(), (float)item.getValue());
                }
                if (item.getValue() instanceof Long) {
                    bundle.putLong(item.getKey(), (long)item.getValue());
                }
                if (item.getValue() instanceof Double) {
                    bundle.putDouble(item.getKey(), (double)item.getValue());
                }
            }

            // bundle is never null here, so the Bundle overload logs it.
            sendEvent(actionName, bundle);
        }
    }

}
