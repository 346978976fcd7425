/*
 * Checks MobileDataUtils' mobile-data switch and the flags of MobileDataFeatures. The flags are
 * read from a properties file named by the htc.config.file system property. The feature test sets
 * that property, and the After method clears it so one test's configuration cannot reach the next.
 */
package com.htc.mobiledata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shared core's settings: the mobile-data switch and the carrier configuration. */
@RunWith(RobolectricTestRunner.class)
public class MobileDataUtilsTest {

    @After
    public void clearConfig() {
        System.clearProperty("htc.config.file");
    }

    @Test
    public void mobileDataSwitchIsSetAndReadBack() {
        Context context = RuntimeEnvironment.getApplication();
        // setMobileData gives null for both writes, and getMobileData reads each value back as a
        // boxed Boolean.
        assertNull(MobileDataUtils.setMobileData(context, false));
        assertEquals(Boolean.FALSE, MobileDataUtils.getMobileData(context));
        assertNull(MobileDataUtils.setMobileData(context, true));
        assertEquals(Boolean.TRUE, MobileDataUtils.getMobileData(context));
    }

    @Test
    public void featuresFollowTheCarrierConfiguration() throws Exception {
        // With no configuration file set, both features are off.
        assertFalse(MobileDataFeatures.isCdmaSubscriptionSupported());
        assertFalse(MobileDataFeatures.isMobileDataGrayedOut());

        File file = File.createTempFile("htc-config", ".properties");
        try (FileWriter out = new FileWriter(file)) {
            // One flag is written as true and the other as 1, and each turns its feature on.
            out.write("Android_Telephony.support_pco=true\nHtcMobileData.SupportMobileDataGrayOut=1\n");
        }
        System.setProperty("htc.config.file", file.getPath());
        assertTrue(MobileDataFeatures.isCdmaSubscriptionSupported());
        assertTrue(MobileDataFeatures.isMobileDataGrayedOut());
    }
}
