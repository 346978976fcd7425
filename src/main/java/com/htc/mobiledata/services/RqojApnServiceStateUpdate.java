package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

/**
 * Request to send an update with a new APN service state
 */
public class RqojApnServiceStateUpdate extends ServiceRequest._ServiceComponent.Request {

    /**
     * No state value field exists here, so only the source reaches the base request.
     */
    public RqojApnServiceStateUpdate(String source) {
        super(source);
    }
 }
