/*
 * Reads the integer RoamingAreaChangeWarningType from the mobile-data config, default 0;
 * MobileDataFeatures compares it with 2.
 */
package com.htc.mobiledata;

import com.htc.mobiledata.config.ConfigUtil;
import com.htc.mobiledata.config.MobileDataConfig;

public class RoamingAreaChangeSettings
{
    public static final int getRoamingAreaChangeWarningType() {
        return ConfigUtil.getInt(MobileDataConfig.getMobileDataConfig(), "RoamingAreaChangeWarningType", 0);
    }
}
