/*
 * Dump provider whose only addition is the component tag TcPvDump.
 */
package com.htc.telecomm.pco;

public class DumpProvider extends BaseDumpProvider {
    public DumpProvider() {
        super();
    }

    @Override
    public String getComponentTag() {
        return "TcPvDump";
    }
}
