/*
 * Gives PcoPoaCache the component tag TcPvPcoPoa.
 */
package com.htc.telecomm.pco;

public class PcoPoaTable extends PcoPoaCache {
    @Override
    public String getComponentTag() {
        return "TcPvPcoPoa";
    }
}
