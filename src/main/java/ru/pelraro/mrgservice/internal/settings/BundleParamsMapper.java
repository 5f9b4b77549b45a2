/*
 * Builds external SDK settings from an Android meta-data Bundle in which each SDK has its own
 * nested Bundle. toSdkParams looks up each named sub-bundle and hands it to a per-SDK helper. A
 * helper returns null when its section is absent or, for every section except MRGSGameCenter, when
 * the section is not enabled. A non-null result is filled from the section's keys, with flags read
 * through getBooleanFlag and a default for each key. The rules and defaults match the XML
 * attributes read by ExternalSdkParamsParser.
 */
package ru.pelraro.mrgservice.internal.settings;

import android.os.Bundle;

import ru.pelraro.mrgservice.MRGSExternalSDKParams;
import ru.pelraro.mrgservice.utils.StringUtils;

@Deprecated
public class BundleParamsMapper {

    /**
     * getBundle yields null when a key is missing or holds another type, so each absent SDK
     * section leaves its field null. metaData itself must be non-null, because it is dereferenced
     * at once.
     */
    public static MRGSExternalSDKParams toSdkParams(Bundle metaData) {
        MRGSExternalSDKParams params = MRGSExternalSDKParams.newInstance();

        params.amazonAuthParams = amazonAuth(metaData.getBundle("Amazon"));
        params.appsFlyerParams = appsFlyer(metaData.getBundle("AppsFlyer"));
        params.facebookParams = facebook(metaData.getBundle("Facebook"));
        params.gameCenterParams = gameCenter(metaData.getBundle("MRGSGameCenter"));
        params.googlePlayGamesParams = googlePlayGames(metaData.getBundle("GoogleGames"));
        params.myGamesAuthParams = myGames(metaData.getBundle("MyGames"));
        params.myTrackerParams = myTracker(metaData.getBundle("MyTracker"));
        params.samsungBillingParams = samsungBilling(metaData.getBundle("SamsungBilling"));
        params.vkontakteParams = vkontakte(metaData.getBundle("VKontakte"));

        return params;
    }

    /**
     * Amazon has no settings beyond its switch: an enabled section gives an empty instance, and
     * anything else gives null.
     */
    private static MRGSExternalSDKParams.AmazonAuthParams amazonAuth(Bundle section) {
        return section != null && getBooleanFlag(section.get("enable"), false)
            ? MRGSExternalSDKParams.AmazonAuthParams.newInstance()
            : null;
    }

    /**
     * Example: a section holding only enable="true" and app_key="k" yields params for key k.
     * Payment forwarding is on, while debug, metrics forwarding, user-id forwarding and user-id
     * waiting are off.
     */
    private static MRGSExternalSDKParams.AppsFlyerParams appsFlyer(Bundle section) {
        MRGSExternalSDKParams.AppsFlyerParams params = null;

        if (section != null && getBooleanFlag(section.get("enable"), false)) {
            params = MRGSExternalSDKParams.AppsFlyerParams.create(section.getString("app_key"));
            params.setAppInviteOneLink(section.getString("appInviteOneLinkID"));

            params.setDebuggable(getBooleanFlag(section.get("debug"), false));
            params.setForwardMetricsEnabled(getBooleanFlag(section.get("forwardMetrics"), false));

            // forwarding of payments as a default
            params.setForwardPaymentsEnabled(!getBooleanFlag(section.get("dontForwardReportedPayments"), false));

            // The user-id flags are read from forwardUserIdEnabled and waitCustomerUserIdEnabled,
            // whereas the XML parser reads the same settings from the userIdSettable and
            // userIdWaitEnabled attributes.
            params.setForwardUserIdEnabled(getBooleanFlag(section.get("forwardUserIdEnabled"), false));
            params.setWaitForCustomerUserIdEnabled(getBooleanFlag(section.get("waitCustomerUserIdEnabled"), false));
        }

        return params;
    }

    private static MRGSExternalSDKParams.FacebookParams facebook(Bundle section) {
        return section != null && getBooleanFlag(section.get("enable"), false)
            ? MRGSExternalSDKParams.FacebookParams.create(section.getString("appId"))
            : null;
    }

    /**
     * MRGSGameCenter has no enable switch: any present section, even an empty one, yields params,
     * with testMode off unless it is set.
     */
    private static MRGSExternalSDKParams.GameCenterParams gameCenter(Bundle section) {
        MRGSExternalSDKParams.GameCenterParams params = null;

        if (section != null) {
            params = MRGSExternalSDKParams.GameCenterParams.newInstance();

            // testMode is disabled by default
            params.setTestMode(getBooleanFlag(section.get("testMode"), false));
        }

        return params;
    }

    private static MRGSExternalSDKParams.GooglePlayGamesParams googlePlayGames(Bundle section) {
        if (section != null && getBooleanFlag(section.get("enable"), false)) {
            MRGSExternalSDKParams.GooglePlayGamesParams params = MRGSExternalSDKParams.GooglePlayGamesParams.create(section.getString("clientId"));
            // RequestToken defaults to true, so a section that omits it logs in with TOKEN; only a
            // false value selects SERVER_AUTH_CODE.
            params.setLoginType(getBooleanFlag(section.get("RequestToken"), true)
                ? MRGSExternalSDKParams.GooglePlayGamesParams.LoginType.TOKEN
                : MRGSExternalSDKParams.GooglePlayGamesParams.LoginType.SERVER_AUTH_CODE
            );
            // onlySignIn set to true narrows the options to SIGN_IN; if it is absent or false,
            // GAMES_SIGN_IN is kept.
            params.setSignInOptions(getBooleanFlag(section.get("onlySignIn"), false)
                ? MRGSExternalSDKParams.GooglePlayGamesParams.SignInOptions.SIGN_IN
                : MRGSExternalSDKParams.GooglePlayGamesParams.SignInOptions.GAMES_SIGN_IN
            );
            return params;
        }

        return null;
    }

    private static MRGSExternalSDKParams.MyGamesAuthParams myGames(Bundle section) {
        if (section != null && getBooleanFlag(section.get("enable"), false)) {
            MRGSExternalSDKParams.MyGamesAuthParams params = MRGSExternalSDKParams.MyGamesAuthParams.create(section.getString("clientId"));
            params.setVkPlayModeEnabled(getBooleanFlag(section.get("vkPlayModeEnabled"), false));
            params.setDevEnvironment(getBooleanFlag(section.get("devEnvironmentEnabled"), false));
            return params;
        }

        return null;
    }

    private static MRGSExternalSDKParams.MyTrackerParams myTracker(Bundle section) {
        if (section != null && getBooleanFlag(section.get("enable"), false)) {
            MRGSExternalSDKParams.MyTrackerParams params = MRGSExternalSDKParams.MyTrackerParams.create(
                section.getString("appId")
            );

            params.setDebuggable(getBooleanFlag(section.get("debug"), false));
            params.setTrackingLocationEnabled(getBooleanFlag(section.get("trackingLocationEnabled"), false));
            // enabled by default
            params.setForwardMetricsEnabled(getBooleanFlag(section.get("forwardMetrics"), true));

            return params;
        }

        return null;
    }

    private static MRGSExternalSDKParams.SamsungBillingParams samsungBilling(Bundle section) {
        if (section != null && getBooleanFlag(section.get("enable"), false)) {
            // The mode string goes through samsungOperationMode, so a missing or unknown mode
            // still enables billing, in PRODUCTION mode.
            return MRGSExternalSDKParams.SamsungBillingParams.create(samsungOperationMode(section.getString("mode")));
        }

        return null;
    }

    private static MRGSExternalSDKParams.VKontakteParams vkontakte(Bundle section) {
        return section != null && getBooleanFlag(section.get("enable"), false)
            ? MRGSExternalSDKParams.VKontakteParams.newInstance()
            : null;
    }

    /**
     * Manifest meta-data may arrive as a Boolean or as a String. A Boolean is returned as is. A
     * String is true only when it equals "true" ignoring case, so "TRUE" gives true while "yes" or
     * "1" give false. Any other type, including null and Integer, gives defaultValue.
     */
    private static boolean getBooleanFlag(Object value, boolean defaultValue) {
        return value instanceof Boolean
            ? (boolean) value
            : value instanceof String
                ? Boolean.parseBoolean((String) value)
                : defaultValue;
    }

    private static MRGSExternalSDKParams.SamsungBillingParams.OperationMode samsungOperationMode(String name) {
        // if you specify a name then try to get the right from it
        if (StringUtils.isNotEmpty(name)) {
            // The comparison with modeName is exact and case-sensitive, and the first constant
            // that matches is returned.
            for (MRGSExternalSDKParams.SamsungBillingParams.OperationMode mode : MRGSExternalSDKParams.SamsungBillingParams.OperationMode.values()) {
                if (mode.modeName.equals(name)) {
                    return mode;
                }
            }
        }

        // set default as production mode
        return MRGSExternalSDKParams.SamsungBillingParams.OperationMode.PRODUCTION;
    }
}
