/*
 * OtaProvider variant whose only addition is the component tag TcPvOta.
 */
package com.htc.telecomm.pco;

public class OtaDumpProvider extends OtaProvider {
    public OtaDumpProvider() {
        super();
    }

    @Override
    public String getComponentTag() {
        return "TcPvOta";
    }
}
