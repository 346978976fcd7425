/*
 * Reports 1 when notifyWifiDisconnect is true in the networking config and 0 otherwise, with false
 * as the default.
 */
package com.htc.mobiledata;

import com.htc.mobiledata.config.ConfigUtil;
import com.htc.mobiledata.config.MobileDataConfig;

final class WifiDisconnectFeature extends FeatureBase
{
    @Override
    public int getValue() {
        return ConfigUtil.getBoolean(MobileDataConfig.getNetworkingConfig(), "notifyWifiDisconnect", false) ? 1 : 0;
    }
}
