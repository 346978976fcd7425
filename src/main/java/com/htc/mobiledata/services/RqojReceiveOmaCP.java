/*
 * Fieldless request whose protected constructor passes a null tag, so only subclasses or package
 * code can create it.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

@SuppressWarnings("unused")
public class RqojReceiveOmaCP extends ServiceRequest._ServiceComponent.Request {
	protected RqojReceiveOmaCP() {
		// The cast selects the String-typed superclass constructor for the null argument.
		super((String) null);
	}
	
}
