package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

/**
 * Notification that the data connection has changed.
 */
public class RqojDataConnectionChanged extends ServiceRequest._ServiceComponent.Request {

    /**
     * The change details are not carried, so receivers see only the type and the source.
     */
    public RqojDataConnectionChanged(String source) {
        super(source);
    }
}
