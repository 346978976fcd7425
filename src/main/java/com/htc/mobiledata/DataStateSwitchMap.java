/*
 * Builds a table from each DataSettingKey ordinal to a fixed case number from 1 to 9, so switches
 * over that enum can branch on stable ints; ordinals not listed stay 0.
 */
package com.htc.mobiledata;

// Ordinal lookup table for switches over DataSettingKey.
class DataStateSwitchMap {

    /**
     * Sized from the enum's length at run time, so any ordinal is a valid index.
     */
    static final int[]  $SwitchMap$com$htc$mobiledata$DataSettingKey = new int[DataSettingKey.values().length];

    static {
        // Each store has its own try: if a constant is absent from the enum at run time, the
        // NoSuchFieldError is swallowed and only that slot stays 0, while the other keys are still
        // mapped.
        try {
            $SwitchMap$com$htc$mobiledata$DataSettingKey[DataSettingKey.BLOCK_DATA_UNTIL_USER_CONFIRM.ordinal()] = 1;
        } catch (NoSuchFieldError e) { }
        try {
            $SwitchMap$com$htc$mobiledata$DataSettingKey[DataSettingKey.BLOCK_DATA_USER_RESPONSE.ordinal()] = 2;
        } catch (NoSuchFieldError e) { }
        try {
            $SwitchMap$com$htc$mobiledata$DataSettingKey[DataSettingKey.CONTROL_MOBILE_DATA_SYS_PROP.ordinal()] = 3;
        } catch (NoSuchFieldError e) { }
        try {
            $SwitchMap$com$htc$mobiledata$DataSettingKey[DataSettingKey.SETTING_DATA_HOME.ordinal()] = 4;
        } catch (NoSuchFieldError e) { }
        try {
            $SwitchMap$com$htc$mobiledata$DataSettingKey[DataSettingKey.LTE_DATA_ROAMING_DOMESTIC.ordinal()] = 5;
        } catch (NoSuchFieldError e) { }
        try {
            $SwitchMap$com$htc$mobiledata$DataSettingKey[DataSettingKey.LTE_DATA_ROAMING_INTERNATIONAL.ordinal()] = 6;
        } catch (NoSuchFieldError e) { }
        try {
            $SwitchMap$com$htc$mobiledata$DataSettingKey[DataSettingKey.LTE_DATA_WARNING_DOMESTIC.ordinal()] = 7;
        } catch (NoSuchFieldError e) { }
        try {
            $SwitchMap$com$htc$mobiledata$DataSettingKey[DataSettingKey.LTE_DATA_WARNING_INTERNATIONAL.ordinal()] = 8;
        } catch (NoSuchFieldError e) { }
        try {
            $SwitchMap$com$htc$mobiledata$DataSettingKey[DataSettingKey.APN_SERVICE_STATE.ordinal()] = 9;
        } catch (NoSuchFieldError e) { }
    }
}
