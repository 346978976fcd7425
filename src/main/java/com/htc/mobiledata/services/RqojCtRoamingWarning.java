package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

/**
 * Request for the CT roaming warning
 */
public class RqojCtRoamingWarning extends ServiceRequest._ServiceComponent.Request {
    
    protected RqojCtRoamingWarning() {
        // The source is always null, and the cast selects the super constructor that takes a
        // String.
        super((String) null);
    }
}
