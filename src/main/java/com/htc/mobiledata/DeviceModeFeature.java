/*
 * Reports 1 only when MobileDataConfig's region code is 3, else 0.
 */
package com.htc.mobiledata;

import com.htc.mobiledata.config.MobileDataConfig;

final class DeviceModeFeature extends FeatureBase
{
    @Override
    public int getValue() {
        return (MobileDataConfig.getRegion() == 3) ? 1 : 0;
    }
}
