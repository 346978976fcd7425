package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

/**
 * Request for a mobile data reset
 */
public class RqojMobileDataResetRequest extends ServiceRequest._ServiceComponent.Request {
    /**
     * Constructor for mobile data reset request
     * @param source - source component
     */
    public RqojMobileDataResetRequest(String source) {
        // There are no fields, so the reset is identified only by the request type and source.
        super(source);
    }
}
