/*
 * Turns the Options element of the service XML config into MRGServiceParams. parse reads each
 * child element's trimmed text into a name-to-value map. buildParams removes every key it knows
 * while filling the params, and whatever is left is reported as unknown to IntegrationChecker and
 * to the log. The platform comes from the platform option; if that is missing or unmatched and not
 * required, it comes from the billing option, with ANDROID as the final fallback. The parser must
 * start on the Options start tag and is left on the matching end tag.
 */
package ru.pelraro.mrgservice.internal.settings;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSPlatform;
import ru.pelraro.mrgservice.MRGServiceParams;
import ru.pelraro.mrgservice.internal.check.IntegrationChecker;
import ru.pelraro.mrgservice.utils.CollectionUtils;
import ru.pelraro.mrgservice.utils.StringUtils;

public final class OptionsParser extends XmlSectionParser<MRGServiceParams> {

    private final String projectId;
    private final String projectKey;
    /**
     * When true, a missing or unmatched platform option aborts with IllegalArgumentException
     * instead of falling back to billing.
     */
    private final boolean requirePlatform;

    /*package*/ OptionsParser(String projectId, String projectKey, boolean requirePlatform) {
        this.projectId = projectId;
        this.projectKey = projectKey;
        this.requirePlatform = requirePlatform;
    }

    public static OptionsParser create(String projectId, String projectKey, boolean requirePlatform) {
        return new OptionsParser(projectId, projectKey, requirePlatform);
    }

    public MRGServiceParams parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        // get required information
        Map<String, String> options = new HashMap<>();

        parser.require(XmlPullParser.START_TAG, null, "Options");

        while (true) {
            // readSection fully consumes each child, so the next END_TAG seen is the closing
            // Options tag. Whitespace between children arrives as TEXT and is skipped.
            if ((parser.next() == XmlPullParser.END_TAG)
                || ("Options".equals(parser.getName()))
                || (parser.getEventType() == XmlPullParser.END_DOCUMENT)
            ) {
                break;
            } else if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            String value = readSection(parser, name);
            // A repeated option name keeps the last value. Example: <debug>true</debug> stores the
            // entry debug -> "true".
            options.put(name, value);
        }

        parser.require(XmlPullParser.END_TAG, null, "Options");

        // buildParams removes the keys it reads, so it must run before the check for unknown
        // options.
        MRGServiceParams params = buildParams(options);

        if (!options.isEmpty()) {
            // Add warning for unknown params
            String warning = "unknown \"Options\" params: " + options.toString();
            IntegrationChecker.getInstance().addSdkProblem("MRGService.xml", warning);
            MRGSLog.warning("MRGService.xml " + warning);
        }

        return params;
    }

    private MRGSPlatform platformByName(String name) {
        // if you specify a name then try to get the right from there
        if (StringUtils.isNotEmpty(name)) {
            for (MRGSPlatform platform : MRGSPlatform.values()) {
                // The match on platformName ignores case. Null means no match and leaves
                // buildParams to decide between throwing and falling back.
                if (platform.platformName.equalsIgnoreCase(name)) {
                    return platform;
                }
            }
        }

        return null;
    }

    private MRGSPlatform platformByBilling(String billing, MRGSPlatform def) {
        // if you specify a name then try to get the right from it
        if (StringUtils.isNotEmpty(billing)) {
            for (MRGSPlatform platform : MRGSPlatform.values()) {
                if (platform.billingName.equalsIgnoreCase(billing)) {
                    return platform;
                }
            }
        }

        return def;
    }

    /**
     * Null or "default" gives null, and an exact billingName match gives that constant. Anything
     * else throws with the list of accepted names, and that exception escapes parse.
     */
    private static MRGServiceParams.BillingSubstitution billingSubstitution(String name) {
        String billingDefault = "default";
        if (name == null || name.equals(billingDefault)) {
            // use default substitution
            return null;
        }

        if (StringUtils.isNotEmpty(name)) {
            for (MRGServiceParams.BillingSubstitution substitution : MRGServiceParams.BillingSubstitution.values()) {
                if (substitution.billingName.equals(name)) {
                    return substitution;
                }
            }
        }

        String[] availableSubstitutionArray = CollectionUtils.map(
            Arrays.asList(MRGServiceParams.BillingSubstitution.values()),
            billingSubstitution -> {
                return billingSubstitution.billingName;
            });
        String availableSubstitutionStr = String.join(", ", availableSubstitutionArray);

        String exceptionText = "Unknown billingSubstitution: " + name;
        exceptionText += "\n" + ("Available params: " + billingDefault + ", " + availableSubstitutionStr);

        throw new IllegalArgumentException(exceptionText);
    }

    private MRGServiceParams buildParams(Map<String, String> options) {
        String platformName = options.remove("platform");

        MRGSPlatform platform = platformByName(platformName);
        if (platform == null) {
            if (requirePlatform) {
                throw new IllegalArgumentException(
                    "Couldn't read \"platform\": " + platformName + " from \"Options\" section of "
                        + "MRGService.xml config"
                );
            }

            // billing is removed only on this path, so when the platform option resolves, a
            // billing option stays in the map and is reported as unknown.
            platform = platformByBilling(options.remove("billing"), MRGSPlatform.ANDROID);
        }

        MRGServiceParams params = MRGServiceParams.init(projectId, projectKey, platform);
        // Boolean options default to false when absent. Text such as "True" counts as true, while
        // "1" or "yes" count as false.
        params.setDebuggable(toBoolean(options.remove("debug"), false));
        params.setTestDevice(toBoolean(options.remove("testDevice"), false));
        params.setCrashReportEnabled(toBoolean(options.remove("crashReports"), false));

        params.setPushIcon(options.remove("pushIcon"));
        params.setPushIconLarge(options.remove("pushLargeIcon"));
        params.setUseMyGamesBillingOnly(toBoolean(options.remove("useMyGamesBillingOnly"), false));
        params.setBillingSubstitution(billingSubstitution(options.remove("billingSubstitution")));

        params.setUtmSource(options.remove("utmSource"));

        return params;
    }
}
