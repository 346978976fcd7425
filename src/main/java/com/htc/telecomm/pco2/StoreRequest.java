/*
 * Request type built with a service name; OtaRequestHandler routes it to saving its pending
 * entries.
 */
package com.htc.telecomm.pco2;

import com.htc.apputil2.ApiCall;

class StoreRequest extends ApiCall {
    StoreRequest(String service) {
        super(service);
    }
}
