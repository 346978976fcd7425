package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

/**
 * Request for the SIM boot warning
 */
public class RqojBootWarningSIM extends ServiceRequest._ServiceComponent.Request {
    /**
     * Constructor for SIM boot warning request
     * @param source - source component
     */
    public RqojBootWarningSIM(String source) {
        // There are no fields, so the warning is conveyed only by the request type and its source.
        super(source);
    }
}
