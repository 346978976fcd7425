/*
 * Fieldless request; apart from its tag it carries no data.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

public class RqojPerTripRoamingChanged extends ServiceRequest._ServiceComponent.Request {
	public RqojPerTripRoamingChanged(String tag) {
		super(tag);
	}

}
