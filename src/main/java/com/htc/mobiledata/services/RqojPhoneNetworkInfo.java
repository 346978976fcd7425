/*
 * Request with a nullable Integer and a nullable Long, each null until a caller fills it in.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

public class RqojPhoneNetworkInfo extends ServiceRequest._ServiceComponent.Request {
	public Integer networkType;

	public Long timestamp;

	public RqojPhoneNetworkInfo(String tag) {
		super(tag);
	}
	
}
