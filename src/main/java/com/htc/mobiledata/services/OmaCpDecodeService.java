/*
 * Service component that accepts only RqojOmaCpDecode requests and handles each of them with a new
 * WapPushTask owned by this component.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;
import com.htc.apputil.WorkRequest;

public class OmaCpDecodeService extends ServiceRequest._ServiceComponent {

	@Override
	public String getLogTag() {
		return "MdScCpDec";
	}

	private static final Class[] requestTypes = { RqojOmaCpDecode.class, };

	@Override
	protected Class[] getRequestTypes() {
		return requestTypes;
	}

	@Override
	public WorkRequest createTask() {
		return new WapPushTask(this);
	}
}
