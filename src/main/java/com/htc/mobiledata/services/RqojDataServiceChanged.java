package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest$_ServiceComponent$Request;

public class RqojDataServiceChanged extends ServiceRequest$_ServiceComponent$Request {
    
    protected RqojDataServiceChanged() {
        // The source is always null here, and the cast selects the super constructor that takes a
        // String.
        super((String) null);
    }
}
