package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

/**
 * Request about a SIM card change
 */
public class RqojMobileDataSimChange extends ServiceRequest._ServiceComponent.Request {
    /**
     * Constructor for sending sim change request
     * @param source - source component
     */
    public RqojMobileDataSimChange(String source) {
        // No SIM details travel with this request; only the source does.
        super(source);
    }
}
