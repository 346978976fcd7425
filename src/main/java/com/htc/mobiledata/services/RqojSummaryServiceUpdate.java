/*
 * Request with no fields beyond the tag given to the superclass.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

public class RqojSummaryServiceUpdate extends ServiceRequest._ServiceComponent.Request {
    public RqojSummaryServiceUpdate(String tag) {
        super(tag);
    }
    
}
