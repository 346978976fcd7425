/*
 * Request built only through a protected constructor that passes a null source, carrying two
 * persist flags that start false.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

/**
 * Request for bootup persist
 */
public class RqojBootupPersist extends ServiceRequest._ServiceComponent.Request {
    
    protected RqojBootupPersist() {
        super((String) null);
    }
    
    public boolean persistRequested;
    public boolean persistApplied;
}
