/*
 * ApiCall with a public Network field, which NetworkMonitor fills and sends under the "DISC."
 * opcode when it drops list entries.
 */
package com.htc.telecomm.pco2;

import android.net.Network;

import com.htc.apputil2.ApiCall;

class DisconnectionEvent extends ApiCall
    {
    public Network network;

    public DisconnectionEvent(String opcode)
        {
        super(opcode);
        }
    }
