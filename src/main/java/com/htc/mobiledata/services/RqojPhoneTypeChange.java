/*
 * Request with no payload fields, constructed from a tag alone.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

@SuppressWarnings("unused")
public class RqojPhoneTypeChange extends ServiceRequest._ServiceComponent.Request {
	public RqojPhoneTypeChange(String tag) {
		super(tag);
	}
	
}
