package com.htc.mobiledata;

/**
 * Whether the device reports data errors to the user (the carrier's data error notification).
 */
public class DeviceDataUtil {
    public static boolean isDataErrorEnabled() {
        return MobileDataFeatures.dataErrorFeature.isEnabled();
    }

    public static boolean isSupported() {
        return MobileDataFeatures.dataErrorFeature.isEnabled();
    }
}
