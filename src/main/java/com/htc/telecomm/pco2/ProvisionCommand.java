/*
 * Command type whose constructor only passes its name on to ApiCall.
 */
package com.htc.telecomm.pco2;

import com.htc.apputil2.ApiCall;

class ProvisionCommand extends ApiCall {
    public ProvisionCommand(String name) {
        super(name);
    }
}
