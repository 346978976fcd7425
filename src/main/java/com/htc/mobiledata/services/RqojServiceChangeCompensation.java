/*
 * Fieldless request; it carries nothing but the tag given to the superclass.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

public class RqojServiceChangeCompensation extends ServiceRequest._ServiceComponent.Request {
	public RqojServiceChangeCompensation(String tag) {
		super(tag);
	}

}
