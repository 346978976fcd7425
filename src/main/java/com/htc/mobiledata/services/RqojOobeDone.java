/*
 * Request type with no fields of its own; its only state is the tag handed to the superclass.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

@SuppressWarnings("unused")
public class RqojOobeDone extends ServiceRequest._ServiceComponent.Request {
	public RqojOobeDone(String tag) {
		super(tag);
	}
	
}
