package com.htc.telecomm;

import com.htc.config.store.ConfigReader;
import com.htc.config.store.ConfigStore;
import com.htc.mobiledata.MobileDataFeatures;

/**
 * Feature switches of the telephony side, read from the carrier configuration.
 */
public class FeatureFlags {

    /**
     * The carrier's plan-on-activation (PCO) handling: on when the Android_Telephony module sets
     * support_pco.
     */
    public static boolean isPcoFeatureEnabled() {
        ConfigReader config = new ConfigStore().getReader("Android_Telephony", 1, false);
        return config != null && config.getBoolean("support_pco", false);
    }

    /**
     * The CDMA chameleon (OMA DM customization) handling, as the mobile-data side reads it.
     */
    public static boolean isCdmaChameleonEnabled() {
        return MobileDataFeatures.isCdmaChameleonEnabled();
    }
}
