/*
 * Declares which request and result types reach the BootWarningHandler worker, and lets
 * PcoBootControl requests be matched before the regular types. It also holds fields for warning
 * state and timing, plus a helper that formats tri-state flags for log text.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;
import com.htc.apputil.WorkRequest;

public class BootUiComponent extends ServiceRequest._ServiceComponent
{
	private static final Class[] pcoBootControlClasses = new Class[] {RqojPcoBootControl.class};
	private static Class[] bootUiRequestClasses =
	{
		ServiceRequest._ServiceComponent.BootUpRequest.class,

		RqojPowerOnUi.class,
		RqojBootWarningSIM.class,
		RqojBootWarningResult.class
	};

	private static Class[] simQueryClasses = new Class[] {RqojSimStateQuery.class};

	@Override
	public String getLogTag()
	{
		return "MdScBootUi";
	}

	@Override
	protected boolean dispatch(ServiceRequest._ServiceComponent.Request request)
	{
		// PcoBootControl is matched first with no result types. Any request that doesn't match
		// falls back to base dispatch over getRequestTypes.
		boolean ret = super.dispatchMatching(request, pcoBootControlClasses, (Class[]) null);
		if (!ret)
			ret = super.dispatch(request);
		return ret;
	}

	@Override
	protected Class[] getRequestTypes()
	{
		return bootUiRequestClasses;
	}

	@Override
	protected Class[] getResultTypes()
	{
		return simQueryClasses;
	}

	@Override
	public WorkRequest createTask()
	{
		return new BootWarningHandler(this);
	}

	BootWarningState statusHolder;

	Long pendingDelay;
	long startedAt2;
	long deadline;

	/**
	 * Appends one character per flag: '1' for true, '0' for false, '-' for null.
	 */
	void appendFlag(StringBuilder builder, Boolean flag)
	{
		char value = (flag != null) ? (flag ? '1' : '0') : '-';
		builder.append(value);
	}
}
