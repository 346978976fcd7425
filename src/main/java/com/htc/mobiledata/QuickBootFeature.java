/*
 * Reports 1 when enable_quickboot is true in the Android_Framework config and 0 otherwise,
 * including when ConfigUtil hands back the false default.
 */
package com.htc.mobiledata;

import com.htc.config.store.ConfigReader;
import com.htc.mobiledata.config.ConfigUtil;
import com.htc.mobiledata.config.MobileDataConfig;

final class QuickBootFeature extends FeatureBase
{
    @Override
    public int getValue() {
        final ConfigReader loadConfig = MobileDataConfig.loadConfig("Android_Framework", 1);
        boolean b = false;
        final boolean b2 = ConfigUtil.getBoolean(loadConfig, "enable_quickboot", false);
        if (b2) {
            b = true;
        }
        return b ? 1 : 0;
    }
}
