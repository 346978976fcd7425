/*
 * Reads the integer BootUpWarningDialogType from the mobile-data config through ConfigUtil,
 * passing 0 as the default.
 */
package com.htc.mobiledata;

import com.htc.mobiledata.config.ConfigUtil;
import com.htc.mobiledata.config.MobileDataConfig;

public class BootUpWarningSettings
{
    public static final int getBootUpWarningDialogType() {
        return ConfigUtil.getInt(MobileDataConfig.getMobileDataConfig(), "BootUpWarningDialogType", 0);
    }
}
