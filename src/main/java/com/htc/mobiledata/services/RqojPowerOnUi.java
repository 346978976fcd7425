/*
 * Request with two boolean UI flags, both false unless a caller sets them.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

public class RqojPowerOnUi extends ServiceRequest._ServiceComponent.Request {
	public boolean forceUi;
	public boolean showUi;
	public RqojPowerOnUi(String tag) {
		super(tag);
	}

}
