/*
 * Fieldless request built from a tag; all its state lives in the superclass.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

@SuppressWarnings("unused")
public class RqojPhoneCrashRecoverPco extends ServiceRequest._ServiceComponent.Request {
	public RqojPhoneCrashRecoverPco(String tag) {
		super(tag);
	}
	
}
