/*
 * Reads the ExternalSDK element of the service XML config into MRGSExternalSDKParams. parse walks
 * the element's children and stores each child's attributes as a name-to-value map, keyed by tag
 * name. Each known section is then removed from that map and handed to a per-SDK builder. A
 * builder returns null when its section is absent or, except for MRGSGameCenter, when enable is
 * not true. Tag names left over are reported to IntegrationChecker and to the log as unknown, but
 * they do not stop parsing. The parser must start on the ExternalSDK start tag and is left on its
 * end tag.
 */
package ru.pelraro.mrgservice.internal.settings;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ru.pelraro.mrgservice.MRGSExternalSDKParams;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.internal.check.IntegrationChecker;
import ru.pelraro.mrgservice.utils.StringUtils;

public final class ExternalSdkParamsParser extends XmlSectionParser<MRGSExternalSDKParams> {

    /**
     * The constructor is package-private, so callers outside the package obtain instances through
     * create.
     */
    ExternalSdkParamsParser() {
    }

    public static ExternalSdkParamsParser create() {
        return new ExternalSdkParamsParser();
    }

    /**
     * A repeated child tag replaces the attributes of the earlier one, because sections are keyed
     * by tag name.
     */
    public MRGSExternalSDKParams parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        Map<String, Map<String, String>> sections = new HashMap<>();

        parser.require(XmlPullParser.START_TAG, null, "ExternalSDK");

        while (true) {
            // next() advances one event. The loop ends at the first END_TAG, at a tag named
            // ExternalSDK, or at the end of the document. Because parseAttributes consumes each
            // child's own end tag, that END_TAG is the closing ExternalSDK tag. Text and any other
            // event that is not a start tag is skipped.
            if ((parser.next() == XmlPullParser.END_TAG)
                || ("ExternalSDK".equals(parser.getName()))
                || (parser.getEventType() == XmlPullParser.END_DOCUMENT)
                ) {
                break;
            } else if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            // Example: <AppsFlyer enable="true" app_key="k"/> stores the entry AppsFlyer ->
            // {enable=true, app_key=k}.
            sections.put(parser.getName(), parseAttributes(parser, parser.getName()));
        }

        // If the loop stopped at END_DOCUMENT, the closing tag is absent and this require throws
        // XmlPullParserException.
        parser.require(XmlPullParser.END_TAG, null, "ExternalSDK");

        MRGSExternalSDKParams params = MRGSExternalSDKParams.newInstance();
        // remove fetches each known section and takes it out of the map, so only unrecognized tags
        // remain for the check below. A missing tag gives null to its builder and therefore a null
        // params field.
        params.amazonAuthParams = parseAmazon(sections.remove("Amazon"));
        params.appsFlyerParams = parseAppsFlyer(sections.remove("AppsFlyer"));
        params.facebookParams = parseFacebook(sections.remove("Facebook"));
        params.gameCenterParams = parseGameCenter(sections.remove("MRGSGameCenter"));
        params.googlePlayGamesParams = parseGooglePlayGames(sections.remove("GoogleGames"));
        params.myGamesAuthParams = parseMyGames(sections.remove("MyGames"));
        params.myTrackerParams = parseMyTracker(sections.remove("MyTracker"));
        params.samsungBillingParams = parseSamsungBilling(sections.remove("SamsungBilling"));
        params.vkontakteParams = parseVkontakte(sections.remove("VKontakte"));

        if (!sections.isEmpty()) {
            // Add warning for unknown params
            String warning = "unknown \"ExternalSDK\" params: " + sections.toString();
            // The problem is recorded for the integration report and logged, yet the params built
            // from the known sections are still returned.
            IntegrationChecker.getInstance().addSdkProblem("MRGService.xml", warning);
            MRGSLog.warning("MRGService.xml " + warning);
        }
        return params;
    }

    /*package*/ MRGSExternalSDKParams.AmazonAuthParams parseAmazon(Map<String, String> section) {
        return section != null && toBoolean(section.get("enable"), false)
            ? MRGSExternalSDKParams.AmazonAuthParams.newInstance()
            : null;
    }

    /*package*/ MRGSExternalSDKParams.AppsFlyerParams parseAppsFlyer(Map<String, String> section) {
        // Example: {enable=true, app_key=k} yields params for key k, with payments forwarded and
        // the other flags off. If enable is missing or "false", the result is null.
        if (section != null && toBoolean(section.get("enable"), false)) {
            MRGSExternalSDKParams.AppsFlyerParams params = MRGSExternalSDKParams.AppsFlyerParams.create(section.get("app_key"));
            params.setAppInviteOneLink(section.get("appInviteOneLinkID"));

            params.setDebuggable(toBoolean(section.get("debug"), false));
            params.setForwardMetricsEnabled(toBoolean(section.get("forwardMetrics"), false));

            // forwarding of payments as a default
            params.setForwardPaymentsEnabled(!toBoolean(section.get("dontForwardReportedPayments"), false));

            // User-id forwarding and waiting come from the userIdSettable and userIdWaitEnabled
            // attributes, both off by default.
            params.setForwardUserIdEnabled(toBoolean(section.get("userIdSettable"), false));
            params.setWaitForCustomerUserIdEnabled(toBoolean(section.get("userIdWaitEnabled"), false));

            return params;
        }

        return null;
    }

    /*package*/ MRGSExternalSDKParams.FacebookParams parseFacebook(Map<String, String> section) {
        return section != null && toBoolean(section.get("enable"), false)
            ? MRGSExternalSDKParams.FacebookParams.create(section.get("appId"))
            : null;
    }

    /*package*/ MRGSExternalSDKParams.GameCenterParams parseGameCenter(Map<String, String> section) {
        // There is no enable switch here: any MRGSGameCenter tag, even one with no attributes,
        // produces params.
        if (section != null) {
            MRGSExternalSDKParams.GameCenterParams params = MRGSExternalSDKParams.GameCenterParams.newInstance();
            // testMode is disabled by default
            params.setTestMode(toBoolean(section.get("testMode"), false));
            return params;
        }

        return null;
    }

    /*package*/ MRGSExternalSDKParams.GooglePlayGamesParams parseGooglePlayGames(Map<String, String> section) {
        if (section != null && toBoolean(section.get("enable"), false)) {
            MRGSExternalSDKParams.GooglePlayGamesParams params = MRGSExternalSDKParams.GooglePlayGamesParams.create(section.get("clientId"));
            // Token login is the default when RequestToken is absent. Only a value that does not
            // equal "true" ignoring case, such as "false", selects SERVER_AUTH_CODE.
            params.setLoginType(toBoolean(section.get("RequestToken"), true)
                ? MRGSExternalSDKParams.GooglePlayGamesParams.LoginType.TOKEN
                : MRGSExternalSDKParams.GooglePlayGamesParams.LoginType.SERVER_AUTH_CODE
            );
            // onlySignIn="true" selects SIGN_IN; if it is absent or any other value, GAMES_SIGN_IN
            // is kept.
            params.setSignInOptions(toBoolean(section.get("onlySignIn"), false)
                ? MRGSExternalSDKParams.GooglePlayGamesParams.SignInOptions.SIGN_IN
                : MRGSExternalSDKParams.GooglePlayGamesParams.SignInOptions.GAMES_SIGN_IN
            );
            return params;
        }

        return null;
    }

    /*package*/ MRGSExternalSDKParams.MyGamesAuthParams parseMyGames(Map<String, String> section) {
        if (section != null && toBoolean(section.get("enable"), false)) {
            MRGSExternalSDKParams.MyGamesAuthParams params = MRGSExternalSDKParams.MyGamesAuthParams.create(section.get("clientId"));
            params.setVkPlayModeEnabled(toBoolean(section.get("vkPlayModeEnabled"), false));
            params.setDevEnvironment(toBoolean(section.get("devEnvironmentEnabled"), false));
            return params;
        }

        return null;
    }

    /*package*/ MRGSExternalSDKParams.MyTrackerParams parseMyTracker(Map<String, String> section) {
        if (section != null && toBoolean(section.get("enable"), false)) {
            MRGSExternalSDKParams.MyTrackerParams params = MRGSExternalSDKParams.MyTrackerParams.create(section.get("appId"));

            params.setDebuggable(toBoolean(section.get("debug"), false));
            params.setTrackingLocationEnabled(toBoolean(section.get("trackingLocationEnabled"), false));
            // Metrics forwarding defaults to on for this section, while debug and location
            // tracking default to off.
            params.setForwardMetricsEnabled(toBoolean(section.get("forwardMetrics"), true));

            return params;
        }

        return null;
    }

    /*package*/ MRGSExternalSDKParams.SamsungBillingParams parseSamsungBilling(Map<String, String> section) {
        if (section != null && toBoolean(section.get("enable"), false)) {
            // Billing stays enabled even when mode is missing or unrecognized; in that case
            // parseOperationMode gives PRODUCTION.
            return MRGSExternalSDKParams.SamsungBillingParams.create(parseOperationMode(section.get("mode")));
        }

        return null;
    }

    /*package*/ MRGSExternalSDKParams.VKontakteParams parseVkontakte(Map<String, String> section) {
        return section != null && toBoolean(section.get("enable"), false)
            ? MRGSExternalSDKParams.VKontakteParams.newInstance() : null;
    }

    /**
     * Parse option which represent Samsung Billing operation mode based on name of mode.
     *
     * @param name Name of operation mode to be parsed.
     * @return Selected operation mode if option contain appropriate mode. Otherwise return
     * default mode value which is {@link MRGSExternalSDKParams.SamsungBillingParams.OperationMode#PRODUCTION}
     */
    private MRGSExternalSDKParams.SamsungBillingParams.OperationMode parseOperationMode(String name) {
        // if you specify a name then try to get the right from there
        if (StringUtils.isNotEmpty(name)) {
            // The comparison with modeName is exact and case-sensitive, so a mode string that
            // differs only in case falls through to PRODUCTION.
            for (MRGSExternalSDKParams.SamsungBillingParams.OperationMode mode : MRGSExternalSDKParams.SamsungBillingParams.OperationMode.values()) {
                if (mode.modeName.equals(name)) {
                    return mode;
                }
            }
        }

        return MRGSExternalSDKParams.SamsungBillingParams.OperationMode.PRODUCTION;
    }

    /**
     * Parse XML element with all required attributes (section) and return corresponding collection of attributes.
     * @param parser Parser that operate with XML file containing section details.
     * @param tagName Name of tag representing section.
     * @return Return collection in which key is the name of attribute and value is value of it.
     */
    private Map<String, String> parseAttributes(XmlPullParser parser, String tagName) throws XmlPullParserException, IOException {
        if (parser == null) {
            return null;
        }

        Map<String, String> sectionParams = new HashMap<>();
        // The parser must sit on this child's start tag. Attribute names and values are trimmed,
        // so enable=" true " reads as true.
        parser.require(XmlPullParser.START_TAG, null, tagName);
        for (int i = 0; i < parser.getAttributeCount(); ++i) {
            String name = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);
            sectionParams.put(name.trim(), value.trim());
        }

        // nextTag skips whitespace and must land on this element's end tag. A section therefore
        // has to be empty, such as <Facebook enable="true" appId="x"/>; nested elements or
        // non-whitespace text make it throw.
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, null, tagName);
        return sectionParams;
    }
}
