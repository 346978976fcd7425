package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

/**
 * Request notifying about call state changes.
 */
public class RqojCallStateChanged extends ServiceRequest._ServiceComponent.Request {
    /**
     * @param source - source component
     */
    public RqojCallStateChanged(String source) {
        // No call-state value travels with this request; only its source does.
        super(source);
    }
}
