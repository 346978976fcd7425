/*
 * Request pairing a primitive changed flag with a nullable Boolean status, so status can be true,
 * false or unset.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

public class RqojPcoCheckStatusChange extends ServiceRequest._ServiceComponent.Request {
	public boolean changed;
	public Boolean status;

	public RqojPcoCheckStatusChange(String tag) {
		super(tag);
	}
	
}
