/*
 * Request carrying one boolean enabled flag, false until set.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

public class RqojSrLteCall extends ServiceRequest._ServiceComponent.Request {
	public boolean enabled;

    public RqojSrLteCall(String tag) {
        super(tag);
    }
    
}
