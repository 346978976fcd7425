/*
 * Request type with no fields; only the tag is kept.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

@SuppressWarnings("unused")
public class RqojRosieDone extends ServiceRequest._ServiceComponent.Request {
	public RqojRosieDone(String tag) {
		super(tag);
	}
	
}
