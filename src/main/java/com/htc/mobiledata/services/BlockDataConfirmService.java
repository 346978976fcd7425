package com.htc.mobiledata.services;

import com.htc.apputil.ProviderStore;
import com.htc.apputil.ServiceRequest;
import com.htc.apputil.WorkRequest;

/**
 * Registers the boot, UI-request and dialog-result request types and hands each task to a new
 * BlockDataConfirmHandler. The handler uses the helpers here to open status records tagged with
 * this component's log tag and to print optional flags.
 */
public class BlockDataConfirmService extends ServiceRequest._ServiceComponent
{
	private static final Class[] requestClasses = new Class[]
	{
		ServiceRequest._ServiceComponent.BootUpRequest.class,
		RqojBlockDataConfirmUi.class,
		RqojBlockDataConfirmResult.class
	};
	
	public BlockDataConfirmService()
	{
	}

	@Override
	public String getLogTag()
	{
		return "MdScBlDatCnfm";
	}

	@Override
	protected Class[] getRequestTypes()
	{
		return requestClasses;
	}

	@Override
	public WorkRequest createTask()
	{
		return new BlockDataConfirmHandler(this);
	}

	ProviderStore newStatusRecord(Enum set)
	{
		return new ProviderStore("status", set, getLogTag());
	}

	void appendFlag(StringBuilder sb, Boolean val)
	{
		// Appends '1' for true, '0' for false and '-' for null.
		sb.append(val != null ? (val ? '1' : '0') : '-');
	}
}
