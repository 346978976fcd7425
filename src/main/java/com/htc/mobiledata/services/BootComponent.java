/*
 * Handles boot-related service requests and gives the worker task helpers it calls back into.
 * Requests of the listed types, and alarm timeouts of type 3, are dispatched to the
 * BootRequestHandler that createTask supplies. That handler then uses issueTimedCommand to arm or
 * cancel a reminder aimed at MobileDataService, dispatchBootRequests to post four follow-up
 * requests, and createStatus to reach the stored boot stage.
 */
package com.htc.mobiledata.services;

import android.content.Intent;
import android.util.Log;

import com.htc.apputil.AlarmScheduler;
import com.htc.apputil.IntentForwarder;
import com.htc.apputil.ProviderStore;
import com.htc.apputil.ServiceRequest;
import com.htc.apputil.WorkRequest;
import com.htc.mobiledata.MobileDataService;

public class BootComponent extends ServiceRequest._ServiceComponent
{
	/**
	 * The request types that base dispatch matches: the boot-up request, three completion signals
	 * and the state query.
	 */
	private static final Class[] requestClasses =
	{
		ServiceRequest._ServiceComponent.BootUpRequest.class,

		RqojOobeDone.class,
		RqojQuickBoot.class,
		RqojRosieDone.class,

		RqojBootStateQuery.class
	};

	@Override
	public String getLogTag()
	{
		return "MdScBoot";
	}

	@Override
	protected boolean dispatch(ServiceRequest._ServiceComponent.Request request)
	{
		// Base matching runs first, and only requests it rejects reach the alarm-timeout check
		// below.
		boolean ret = super.dispatch(request);
		if (!ret)
		{
			// only the boot timer's alarm (type 3) is handled here
			if (request instanceof RqojAlarmTimeout)
			{
				int timeout = ((RqojAlarmTimeout)request).timeout;
				switch (timeout)
				{
				case 3:
					ret = sendRequest(request);
					break;
				}
			}
		}
		return ret;
	}

	@Override
	protected Class[] getRequestTypes()
	{
		return requestClasses;
	}

	@Override
	public WorkRequest createTask()
	{
		return new BootRequestHandler(this);
	}

	void issueTimedCommand(ServiceRequest._ServiceComponent.Request request, boolean state)
	{
		// A null tag turns off all logging in this method. When logging is on, "MdScBoot" becomes
		// "MdScBootTmr".
		String tag = (isLoggingEnabled() || isVerbose()) ? (getLogTag() + "Tmr") : null;
		IntentForwarder reminder = null;
		Throwable error = null;
		Intent intent = new Intent("com.htc.mobiledata.intent.REQUEST");
		intent.setPackage(getContext().getPackageName());
		intent.setClass(getContext(), MobileDataService.class);
		intent.putExtra("event", 3);
		try
		{
			// If construction fails, reminder stays null and the error is kept only to attach to
			// the log line below.
			reminder = new IntentForwarder(3, intent, 3);
		}
		catch(Throwable e)
		{
			error = e;
		}
		if (reminder == null)
		{
			if (tag != null)
			{
				StringBuilder msg = new StringBuilder();
				describeRequest(msg, request);
				msg.append(" fail to issue command");
				Log.e(tag, msg.toString(), error);
			}
		}
		else
		{
			// Clears the construction error so the debug log reports only a scheduling failure.
			error = null;
			try
			{
				AlarmScheduler alarm = new AlarmScheduler(getContext(), tag);
				// When state is true the reminder is scheduled with 30000L; when false it is
				// cancelled. BootRequestHandler calls both forms.
				if (state)
					alarm.schedule(reminder, false, 30000L, false, false);
				else
					alarm.cancel(reminder);
			}
			catch(Throwable e)
			{
				error = e;
			}
			if (tag != null)
			{
				StringBuilder msg = new StringBuilder();
				describeRequest(msg, request);
				msg.append(" timer keep on: ").append(state);
				Log.d(tag, msg.toString(), error);
			}
		} 
	}

	/**
	 * Posts four requests that share one id: the request name with postfix appended, e.g. "X" plus
	 * "2." gives "X2.". The name is left unchanged when either value is null. init and power are
	 * copied onto fields of the first three requests, and the last one carries only the id.
	 */
	final void dispatchBootRequests(ServiceRequest._ServiceComponent.Request request, String postfix, boolean init, boolean power)
	{
		String newId = request.getName();
		if ((newId != null) && (postfix != null))
			newId = newId.concat(postfix);
		RqojPowerOnUi ui = new RqojPowerOnUi(newId);
		ui.forceUi = init;
		ui.showUi = power;
		post(ui);
		RqojDualSimSlotQuickBoot slot = new RqojDualSimSlotQuickBoot(newId);
		slot.quickBootSlot2 = init;
		slot.quickBootSlot1 = power;
		post(slot);
		RqojOmaCpBootUp omacp = new RqojOmaCpBootUp(newId);
		omacp.cpPersisted = init;
		omacp.cpReady = power;
		post(omacp);
		post(new RqojMobileDataUiRecheck(newId));
	}

	/**
	 * Builds a store named "status" for key that logs under this component's tag.
	 * BootRequestHandler loads and saves the boot stage through it.
	 */
	ProviderStore createStatus(Enum key)
	{
		ProviderStore status = new ProviderStore("status", key, getLogTag());
		return status;
	}
}
