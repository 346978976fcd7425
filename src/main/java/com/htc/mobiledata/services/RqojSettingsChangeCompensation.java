/*
 * Request with no fields beyond the tag passed to the superclass.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

public class RqojSettingsChangeCompensation extends ServiceRequest._ServiceComponent.Request {
	public RqojSettingsChangeCompensation(String tag) {
		super(tag);
	}
	
}
