/*
 * Reads the integer MobileDataTurnOnBehavior from the mobile-data config through ConfigUtil,
 * passing 0 as the default.
 */
package com.htc.mobiledata;

import com.htc.mobiledata.config.ConfigUtil;
import com.htc.mobiledata.config.MobileDataConfig;

public class MobileDataTurnOnSettings
{
    public static final int getMobileDataTurnOnBehavior() {
        return ConfigUtil.getInt(MobileDataConfig.getMobileDataConfig(), "MobileDataTurnOnBehavior", 0);
    }
}
