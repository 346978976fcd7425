/*
 * Declares the request that triggers a pending SIM history pass.
 */
package com.htc.telecomm.simcache;

import com.htc.apputil2.ApiCall;

class SimHistoryRequest extends ApiCall {
    public SimHistoryRequest(String name2) {
        super(name2);
    }
}
