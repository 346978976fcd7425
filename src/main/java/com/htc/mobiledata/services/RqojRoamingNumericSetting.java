/*
 * Request carrying one ServiceStateRecord setting, null until assigned.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

public class RqojRoamingNumericSetting extends ServiceRequest._ServiceComponent.Request {
	public ServiceStateRecord setting;
	public RqojRoamingNumericSetting(String tag) {
		super(tag);
	}

}
