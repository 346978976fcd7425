/*
 * Computes the OmaCp feature value. When the HtcMobileData config has no OmaCPSupportList, the
 * SupportOmaCP integer decides; otherwise the value is 1 only when a Context was set through
 * isEnabledFor and some SIM's operator exactly matches an entry in that list.
 */
package com.htc.mobiledata;

import com.htc.config.store.ConfigReader;
import com.htc.mobiledata.config.ConfigUtil;
import com.htc.mobiledata.config.MobileDataConfig;

final class OmaCpFeature extends FeatureBase
{
    @Override
    public int getValue() {
        final ConfigReader loadConfig = MobileDataConfig.loadConfig("HtcMobileData", 1);
        int value = 0;
        final String[] stringArray = ConfigUtil.getStringArray(loadConfig, "OmaCPSupportList", (String[])null);
        if (stringArray == null) {
            value = ConfigUtil.getInt(MobileDataConfig.loadConfig("HtcMobileData", 1), "SupportOmaCP", 0);
        }
        else if (this.getContext() != null) {
            Long[] simIdList = null;
            // Any failure while listing subscriptions is swallowed, leaving simIdList null and the
            // result 0.
            try {
                simIdList = MobileDataUtils.getSubIdList(this.getContext(), null, MobileDataUtils.getSimCount(this.getContext()));
            }
            catch (Throwable t) {}
            if (simIdList != null) {
                // Enabled when any SIM's operator is in the supported list.
                for (int length = simIdList.length, i = 0; i < length; ++i) {
                    final String simOperator = MobileDataUtils.getSimOperator(this.getContext(), simIdList[i]);
                    for (int length2 = stringArray.length, j = 0; j < length2; ++j) {
                        if (simOperator.equals(stringArray[j])) {
                            return 1;
                        }
                    }
                }
            }
        }
        // Reached with 0 when a list exists but no Context was set or nothing matched.
        return value;
    }
}
