/*
 * Request with a nullable Boolean and a nullable Integer, both null until set, so unset stays
 * distinct from false or zero.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

@SuppressWarnings("unused")
public class RqojPcoStatusUpdate extends ServiceRequest._ServiceComponent.Request {
	public Boolean enabled;
	public Integer state;

	public RqojPcoStatusUpdate(String tag) {
		super(tag);
	}
	
}
