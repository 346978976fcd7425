/*
 * Request carrying an Android Bundle in a package-private field, so only code in this package can
 * read or set it.
 */
package com.htc.mobiledata.services;

import android.os.Bundle;

import com.htc.apputil.ServiceRequest;

public class RqojPerTripRoamingWarningResult extends ServiceRequest._ServiceComponent.Request{
	public RqojPerTripRoamingWarningResult(String tag) {
		super(tag);
	}
	Bundle resultBundle;
}
