/*
 * Plain request type that only passes its service name to the ApiCall constructor.
 */
package com.htc.telecomm.pco2;

import com.htc.apputil2.ApiCall;

class CallRequest extends ApiCall {
    public CallRequest(String service) {
        super(service);
    }
}
