/*
 * Request holding public process fields: one package name, an array of package names, and several
 * nullable Integer and Long values. Every field starts null, so consumers check each one before
 * unboxing.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

public class RqojPhoneRunningApp extends ServiceRequest._ServiceComponent.Request {
	public Integer pid2;
	public String[] packageNames;
	public String packageName;

	public Integer importance;

	public Integer lruIndex;

	public Integer processState;

	public Integer flags;

	public Long uptime;

	public Integer pssKb;

	public Integer sessionId;

	public RqojPhoneRunningApp(String tag) {
		super(tag);
	}
	
}
