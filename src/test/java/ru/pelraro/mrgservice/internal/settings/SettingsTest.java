/*
 * Checks three routes to MRGServiceParams and MRGSExternalSDKParams: MRGServiceConfig.load with
 * the Robolectric application, OptionsParser over an Options XML element, and the bundle mappers.
 * App id and secret come in as arguments; debug, platform, utm source and SDK keys come from the
 * XML or the bundles.
 */
package ru.pelraro.mrgservice.internal.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.util.Xml;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import ru.pelraro.mrgservice.MRGSExternalSDKParams;
import ru.pelraro.mrgservice.MRGSPlatform;
import ru.pelraro.mrgservice.MRGServiceParams;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void shippedMrgServiceXmlLoadsIntoParams() {
        MRGServiceConfig config = new MRGServiceConfig();
        assertTrue(config.load(RuntimeEnvironment.getApplication(), "4521", "app-secret", true));

        MRGServiceParams params = config.getServiceParams();
        assertEquals("4521", params.getAppId());
        assertEquals(MRGSPlatform.ANDROID, params.getPlatform());
        // These expected values come from the configuration that load reads through the
        // application, not from anything this test writes.
        assertTrue(params.isDebuggable());
        assertTrue(params.isCrashReportEnabled());
        assertEquals("store", params.getUtmSource());
        MRGSExternalSDKParams external = config.getExternalSdkParams();
        assertEquals("mytracker-app-id", external.myTrackerParams.getAppId());
        assertEquals("appsflyer-dev-key", external.appsFlyerParams.getDevKey());
        assertNull(external.facebookParams);
    }

    /**
     * Leaves the parser on the root start tag, so parse begins at the Options element.
     */
    private static XmlPullParser options(String xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        parser.nextTag();
        return parser;
    }

    @Test
    public void unknownOptionIsSkippedAndMissingPlatformFailsOnlyInStrictMode() throws Exception {
        // Non-strict: TRUE still reads as true, the unknown colour element is skipped, and billing
        // huawei sets MRGSPlatform.HUAWEI.
        MRGServiceParams params = OptionsParser.create("1", "s", false)
                .parse(options("<Options><debug>TRUE</debug><colour>red</colour><billing>huawei</billing></Options>"));
        assertTrue(params.isDebuggable());
        assertEquals(MRGSPlatform.HUAWEI, params.getPlatform());

        // Strict mode throws IllegalArgumentException when no billing element gives the platform.
        assertThrows(IllegalArgumentException.class, () -> OptionsParser.create("1", "s", true)
                .parse(options("<Options><debug>true</debug></Options>")));
    }

    @Test
    public void pluginBundlesMapToTheSameParams() {
        Bundle options = new Bundle();
        options.putBoolean("debug", true);
        Bundle myTracker = new Bundle();
        myTracker.putString("appId", "tracker-1");
        // SDK values are strings, while the options bundle holds debug as a real boolean.
        myTracker.putString("enable", "true");
        myTracker.putString("debug", "true");
        Bundle appsFlyer = new Bundle();
        appsFlyer.putString("app_key", "dev-key");
        // An enable of "false" makes the mapper give null params for AppsFlyer, as the last
        // assertion shows.
        appsFlyer.putString("enable", "false");
        Bundle sdk = new Bundle();
        sdk.putBundle("MyTracker", myTracker);
        sdk.putBundle("AppsFlyer", appsFlyer);

        MRGServiceParams params = BundleServiceParamsMapper.fromBundle("4521", "app-secret", options);
        MRGSExternalSDKParams external = BundleParamsMapper.toSdkParams(sdk);
        assertTrue(params.isDebuggable());
        // With no billing entry, the platform falls back to ANDROID and the test-device flag to
        // false.
        assertFalse(params.isTestDevice());
        assertEquals(MRGSPlatform.ANDROID, params.getPlatform());
        assertEquals("tracker-1", external.myTrackerParams.getAppId());
        assertTrue(external.myTrackerParams.isDebuggable());
        assertNull(external.appsFlyerParams);
    }
}
