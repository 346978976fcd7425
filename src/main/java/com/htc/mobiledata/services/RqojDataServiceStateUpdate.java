package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

/**
 * Request to send an update with a new data service state
 */
public class RqojDataServiceStateUpdate extends ServiceRequest._ServiceComponent.Request {

    public RqojDataServiceStateUpdate(String source) {
        // No state value field exists, so only the source is forwarded to the base request.
        super(source);
    }
 }
