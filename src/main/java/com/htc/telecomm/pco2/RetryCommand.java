/*
 * Command type whose constructor only forwards its name to ApiCall.
 */
package com.htc.telecomm.pco2;

import com.htc.apputil2.ApiCall;

class RetryCommand extends ApiCall {
    public RetryCommand(String name) {
        super(name);
    }
}
