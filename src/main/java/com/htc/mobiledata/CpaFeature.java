/*
 * Gives SupportCPA from the HtcMobileData config as the feature value; FeatureBase treats only 1
 * as enabled.
 */
package com.htc.mobiledata;

import com.htc.mobiledata.config.ConfigUtil;
import com.htc.mobiledata.config.MobileDataConfig;

final class CpaFeature extends FeatureBase
{
    @Override
    public int getValue() {
        return ConfigUtil.getInt(MobileDataConfig.loadConfig("HtcMobileData", 1), "SupportCPA", 0);
    }
}
