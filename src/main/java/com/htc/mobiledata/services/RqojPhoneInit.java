/*
 * Request with no data beyond the tag passed to the superclass.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

@SuppressWarnings("unused")
public class RqojPhoneInit extends ServiceRequest._ServiceComponent.Request {
	public RqojPhoneInit(String tag) {
		super(tag);
	}
	
}
