package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

public class RqojMobileDataUiRecheck extends ServiceRequest._ServiceComponent.Request {
    /**
     * Constructor for re-checking the mobile data UI
     * @param source - source component
     */
    public RqojMobileDataUiRecheck(String source) {
        // There are no fields, and only the source component is handed to the base request.
        super(source);
    }
}
