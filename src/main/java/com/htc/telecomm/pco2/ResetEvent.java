/*
 * ApiCall that adds nothing beyond the opcode it passes up.
 */
package com.htc.telecomm.pco2;

import com.htc.apputil2.ApiCall;

class ResetEvent extends ApiCall
    {
    public ResetEvent(String opcode)
        {
        super(opcode);
        }
    }
