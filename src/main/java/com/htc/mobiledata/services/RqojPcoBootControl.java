/*
 * Request carrying two public boolean flags, both false until a caller sets them after
 * construction.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

@SuppressWarnings("unused")
public class RqojPcoBootControl extends ServiceRequest._ServiceComponent.Request {
	public boolean forceBoot;
	public boolean bootEnabled;
	public RqojPcoBootControl(String tag) {
		super(tag);
	}

}
