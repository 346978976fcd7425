/*
 * Request carrying one boolean enabled flag, false by default.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

public class RqojQuickBoot extends ServiceRequest._ServiceComponent.Request {
	public boolean enabled;

	public RqojQuickBoot(String tag) {
		super(tag);
	}
	
}
