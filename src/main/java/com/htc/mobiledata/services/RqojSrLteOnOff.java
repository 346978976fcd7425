/*
 * Request with a nullable Integer mode, null until a caller assigns it.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

public class RqojSrLteOnOff extends ServiceRequest._ServiceComponent.Request {
    public Integer mode;

    public RqojSrLteOnOff(String tag) {
        super(tag);
    }
    
}
