/*
 * Request with no payload of its own beyond its tag.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

public class RqojServiceStateChanged extends ServiceRequest._ServiceComponent.Request {
	public RqojServiceStateChanged(String tag) {
		super(tag);
	}
	
}
