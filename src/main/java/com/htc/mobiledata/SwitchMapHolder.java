/*
 * Maps DataSettingKey ordinals to case numbers: 1 for BLOCK_DATA_UNTIL_USER_CONFIRM, 2 for
 * RENEWING_DATA_SETTING and 0 for the rest; catching NoSuchFieldError lets one absent constant
 * leave the other entry set.
 */
package com.htc.mobiledata;

class SwitchMapHolder
{
    // Maps DataSettingState constants to their switch case numbers.
    static final int[] $SwitchMap$com$htc$mobiledata$DataSettingState = new int[DataSettingKey.values().length];
    
    static {
        
        try {
            $SwitchMap$com$htc$mobiledata$DataSettingState[DataSettingKey.BLOCK_DATA_UNTIL_USER_CONFIRM.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$htc$mobiledata$DataSettingState[DataSettingKey.RENEWING_DATA_SETTING.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) {}
    }
}
