package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

public class RqojCpaManagerReCheck extends ServiceRequest._ServiceComponent.Request {

    public RqojCpaManagerReCheck(String source) {
        // Both fields are boxed and start null, so unboxing an unset recheckTime throws
        // NullPointerException.
        super(source);
    }

    /**
     * Time for the recheck.
     */
    public Long recheckTime;
    /**
     * Reason for the recheck.
     */
    public String recheckReason;
}
