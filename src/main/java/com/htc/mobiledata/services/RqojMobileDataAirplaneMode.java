package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

/**
 * Request about an airplane mode change
 */
public class RqojMobileDataAirplaneMode extends ServiceRequest._ServiceComponent.Request {
    /**
     * Constructor for airplane mode change request
     * @param source - source component
     */
    public RqojMobileDataAirplaneMode(String source) {
        // The new airplane mode state is not carried, and only the source is stored.
        super(source);
    }
}
