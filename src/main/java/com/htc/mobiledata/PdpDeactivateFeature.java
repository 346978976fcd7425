/*
 * Gives the DeactivatePDPContext integer from the HtcMobileData config as the value, default 0;
 * only 1 enables it.
 */
package com.htc.mobiledata;

import com.htc.mobiledata.config.ConfigUtil;
import com.htc.mobiledata.config.MobileDataConfig;

final class PdpDeactivateFeature extends FeatureBase
{
    @Override
    public int getValue() {
        return ConfigUtil.getInt(MobileDataConfig.loadConfig("HtcMobileData", 1), "DeactivatePDPContext", 0);
    }
}
