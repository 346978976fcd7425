/*
 * Binds the PCO_SING_IN_LENGTH1 key to EnumProvider's authority string, and EnumProvider creates
 * it as its fifth plugin.
 */
package com.htc.telecomm.pco;

import com.htc.apputil2.cmd.BlankRequest;
import com.htc.telecomm.HtcDefinition.PROVIDER_FIELD_STATUS;

public class SignInLength1Provider extends BlankRequest {
    // category - field name
    @Override
    public Enum getKey() {
        return PROVIDER_FIELD_STATUS.PCO_SING_IN_LENGTH1;
    }; 

    // category - uri authority
    @Override
    public String getExpectedPackage() {
        return "com.htc.telecomm";
    } 
}
