/*
 * Request carrying a public Android Bundle result field, null until set.
 */
package com.htc.mobiledata.services;

import android.os.Bundle;

import com.htc.apputil.ServiceRequest;

public class RqojRoamingWarningResult extends ServiceRequest._ServiceComponent.Request {
	public RqojRoamingWarningResult(String tag) {
		super(tag);
	}

	public Bundle resultBundle;
	
}
