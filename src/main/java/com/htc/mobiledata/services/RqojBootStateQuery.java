package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

/**
 * Request for querying the boot state.
 */
public class RqojBootStateQuery extends ServiceRequest._ServiceComponent.Request {
    /**
     * Constructor for boot state query
     * @param source - source component
     */
    public RqojBootStateQuery(String source) {
        // The wrapped request field stays null until set, so a query may arrive carrying none.
        super(source);
    }
    
    /** Original request made */
    public ServiceRequest._ServiceComponent.Request     request;
}
