/*
 * Request holding public string, Date and Long setting fields. Each field is an object reference
 * that starts null, so readers must check it before unboxing.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

import java.util.Date;

public class RqojPcoEnableDataSetting extends ServiceRequest._ServiceComponent.Request {
	public String apn;
	public String mccMnc;

	public String operatorCode;

	public String pcoValue;

	public Date timestamp;

	public Long lastUpdateTime;

	public Long expireTime;

	public Long requestId;

	public Long timeoutMillis;

	public RqojPcoEnableDataSetting(String tag) {
		super(tag);
	}
	
}
