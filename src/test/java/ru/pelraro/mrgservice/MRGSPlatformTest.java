/*
 * Checks that MRGSPlatform.from maps both a platform name and a billing name to the matching
 * constant, and that a name in the wrong case, or null, throws IllegalArgumentException.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class MRGSPlatformTest {

    @Test
    public void fromMatchesPlatformOrBillingNameCaseSensitively() {
        assertEquals(MRGSPlatform.ANDROID, MRGSPlatform.from("Android"));
        // The billing name "google" resolves to ANDROID.
        assertEquals(MRGSPlatform.ANDROID, MRGSPlatform.from("google"));
        assertEquals(MRGSPlatform.FACEBOOK_CLOUD, MRGSPlatform.from("facebook-cloud"));
        assertThrows(IllegalArgumentException.class, () -> MRGSPlatform.from("android"));
        assertThrows(IllegalArgumentException.class, () -> MRGSPlatform.from(null));
    }
}
