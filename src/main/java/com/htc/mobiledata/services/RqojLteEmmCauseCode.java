package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

/**
 * Request notifying about LTE EMM cause codes.
 */
public class RqojLteEmmCauseCode extends ServiceRequest._ServiceComponent.Request {
    /**
     * @param source - source component
     */
    public RqojLteEmmCauseCode(String source) {
        // No cause code field exists here, so only the source reaches the base request.
        super(source);
    }
}
