package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

/**
 * Request for a data roaming reset.
 */
public class RqojDataRoamingResetRequest extends ServiceRequest._ServiceComponent.Request {
    /**
     * @param source - source component
     */
    public RqojDataRoamingResetRequest(String source) {
        // There are no fields, so the reset is signalled by the request type and its source alone.
        super(source);
    }
}
