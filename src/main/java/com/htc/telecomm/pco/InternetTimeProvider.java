/*
 * Field request for the PCO0_INTERNET_TIME key under GlobalEnumProvider's authority string, where
 * it is the third plugin.
 */
package com.htc.telecomm.pco;

import com.htc.apputil2.cmd.BlankRequest;
import com.htc.telecomm.HtcDefinition.PROVIDER_FIELD_STATUS;

public class InternetTimeProvider extends BlankRequest {
    // category - field name
    @Override
    public Enum getKey() {
        return PROVIDER_FIELD_STATUS.PCO0_INTERNET_TIME;
    }; 

    // category - uri authority
    @Override
    public String getExpectedPackage() {
        return "com.htc.telecomm.global";
    } 
}
