package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

/**
 * Request UI while checking whether data access should be blocked or not
 */
public class RqojBlockDataConfirmUi extends ServiceRequest._ServiceComponent.Request {
    /**
     * Constructor for block data confirm ui request
     * @param source - source component
     */
    public RqojBlockDataConfirmUi(String source) {
        // There is no payload, so this UI request is identified only by its type and source.
        super(source);
    }
}
