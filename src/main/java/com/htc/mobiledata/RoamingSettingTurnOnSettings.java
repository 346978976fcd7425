/*
 * Reads the integer RoamingSettingTurnOnWarningType from the mobile-data config through
 * ConfigUtil, passing 0 as the default.
 */
package com.htc.mobiledata;

import com.htc.mobiledata.config.ConfigUtil;
import com.htc.mobiledata.config.MobileDataConfig;

public class RoamingSettingTurnOnSettings
{
    public static final int getRoamingSettingTurnOnWarningType() {
        return ConfigUtil.getInt(MobileDataConfig.getMobileDataConfig(), "RoamingSettingTurnOnWarningType", 0);
    }
}
