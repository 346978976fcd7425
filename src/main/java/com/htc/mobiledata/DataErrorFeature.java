/*
 * Gives SupportDataErrorNotification from the HtcMobileData config as the value, default 0;
 * FeatureBase counts only 1 as enabled.
 */
package com.htc.mobiledata;

import com.htc.mobiledata.config.ConfigUtil;
import com.htc.mobiledata.config.MobileDataConfig;

final class DataErrorFeature extends FeatureBase
{
    @Override
    public int getValue() {
        return ConfigUtil.getInt(MobileDataConfig.loadConfig("HtcMobileData", 1), "SupportDataErrorNotification", 0);
    }
}
