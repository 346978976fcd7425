/*
 * Packet provider that changes only its component tag.
 */
package com.htc.telecomm.pco;

public class PcoPktProvider extends PcoPacketsProvider {
    public PcoPktProvider() {
        super();
    }

    @Override
    public String getComponentTag() {
        return "TcPvPcoPkt";
    }

}
