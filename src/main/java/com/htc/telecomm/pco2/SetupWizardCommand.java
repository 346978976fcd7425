/*
 * Command type whose constructor only hands its name to ApiCall.
 */
package com.htc.telecomm.pco2;

import com.htc.apputil2.ApiCall;

class SetupWizardCommand extends ApiCall {
    public SetupWizardCommand(String name) {
        super(name);
    }
}
