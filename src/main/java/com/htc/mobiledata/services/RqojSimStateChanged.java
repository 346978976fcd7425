/*
 * Fieldless request; only its tag is carried.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

@SuppressWarnings("unused")
public class RqojSimStateChanged extends ServiceRequest._ServiceComponent.Request {
	public RqojSimStateChanged(String tag) {
		super(tag);
	}
	
}
