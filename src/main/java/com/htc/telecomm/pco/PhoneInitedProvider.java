/*
 * Field request for the PHONE_INITED key under GlobalEnumProvider's authority string, and that
 * provider lists it first among its plugins.
 */
package com.htc.telecomm.pco;

import com.htc.apputil2.cmd.BlankRequest;
import com.htc.telecomm.HtcDefinition.PROVIDER_FIELD_STATUS;

public class PhoneInitedProvider extends BlankRequest {
    // category - field name
    @Override
    public Enum getKey() {
        return PROVIDER_FIELD_STATUS.PHONE_INITED;
    }; 

    // category - uri authority
    @Override
    public String getExpectedPackage() {
        return "com.htc.telecomm.global";
    } 
}
