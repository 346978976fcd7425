/*
 * Reuses PcoProvider's behaviour under the component tag "TcPvPco".
 */
package com.htc.telecomm.pco;

public class TcPvPcoProvider extends PcoProvider
{
    @Override
    public String getComponentTag()
    {
        return "TcPvPco";
    }
}
