/*
 * Query request holding another request and a query id, with a static reader that returns a String
 * array result or null.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

public class RqojSimQueryAllImsi extends ServiceRequest._ServiceComponent.Request {
	// helpers
	static public String[] extractImsiArray(ServiceRequest._ServiceComponent.Request request) {
		// A null request or a non-array result throws inside the try, is caught, and the method
		// returns null.
		String[] r = null;
		try {
			r = (String[]) request.getResult();
		} catch (Throwable ignored) {
		}
		return r;
	}

	// the request
	public ServiceRequest._ServiceComponent.Request request;
	/**
	 * Primitive id, 0 until assigned.
	 */
	public long queryId;

	public RqojSimQueryAllImsi(String tag) {
		super(tag);
	}
	
}
