/*
 * Binds the PCO_NO_SIM_PENDING_VALUE key to EnumProvider's authority string, and EnumProvider
 * creates it as its third plugin.
 */
package com.htc.telecomm.pco;

import com.htc.apputil2.cmd.BlankRequest;
import com.htc.telecomm.HtcDefinition.PROVIDER_FIELD_STATUS;

public class NoSimPendingValueProvider extends BlankRequest {
    // category - field name
    @Override
    public Enum getKey() {
        return PROVIDER_FIELD_STATUS.PCO_NO_SIM_PENDING_VALUE;
    }; 

    // category - uri authority
    @Override
    public String getExpectedPackage() {
        return "com.htc.telecomm";
    } 
}
