/*
 * Query request that keeps another request in a public field and offers static helpers to read a
 * PcoState result and format flags.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

public class RqojPcoStatusQuery extends ServiceRequest._ServiceComponent.Request {
	/**
	 * Casts the request's result straight to PcoState: a null result gives null, and a result of
	 * another type throws ClassCastException.
	 */
	static public PcoState extractStatus(ServiceRequest._ServiceComponent.Request request) {
		return (PcoState) request.getResult() ;
	}
	
	/**
	 * Appends '1' for true, '0' for false and '-' for null.
	 */
	static void appendFlag(StringBuilder s, Boolean b) {
		if (b!=null) {
			s.append(b?'1':'0');
		} else {
			s.append('-');
		}
	}

	public ServiceRequest._ServiceComponent.Request request;

	public RqojPcoStatusQuery(String tag) {
		super(tag);
	}
	
}
