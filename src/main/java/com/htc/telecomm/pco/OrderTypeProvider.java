/*
 * Field request for the PCO_ORDER_TYPE key under GlobalEnumProvider's authority string, where it
 * sits fifth in the plugin list.
 */
package com.htc.telecomm.pco;

import com.htc.apputil2.cmd.BlankRequest;
import com.htc.telecomm.HtcDefinition.PROVIDER_FIELD_STATUS;

public class OrderTypeProvider extends BlankRequest {
    // category - field name
    @Override
    public Enum getKey() {
        return PROVIDER_FIELD_STATUS.PCO_ORDER_TYPE;
    }; 

    // category - uri authority
    @Override
    public String getExpectedPackage() {
        return "com.htc.telecomm.global";
    } 
}
