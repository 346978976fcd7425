package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

/**
 * Request for checking whether the requestor is on the data enable whitelist.
 */
public class RqojDataEnableWhitelistQuery extends ServiceRequest._ServiceComponent.Request {
    /**
     * Constructor for allowed request sources query
     * @param source - source component
     */
    public RqojDataEnableWhitelistQuery(String source) {
        // The request being checked goes in the request field, which stays null until set. It is
        // kept apart from this query's own source.
        super(source);
    }
    
    /** Original request made */
    public ServiceRequest._ServiceComponent.Request     request;
}
