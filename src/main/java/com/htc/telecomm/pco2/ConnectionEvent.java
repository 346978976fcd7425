/*
 * ApiCall with a public Network field, which NetworkMonitor fills and sends under the "CONN." and
 * "LINK." opcodes.
 */
package com.htc.telecomm.pco2;

import android.net.Network;

import com.htc.apputil2.ApiCall;

class ConnectionEvent extends ApiCall
    {
    public Network network;

    public ConnectionEvent(String opcode)
        {
        super(opcode);
        }
    }
