/*
 * Runs one boot request and moves a stored boot stage number forward. For a boot-up request it
 * checks whether setup has run; if not, and the setup package has FLAG_SYSTEM set, it picks stage
 * 20 and fans out requests, otherwise it picks 30 and arms the timer. For the other request types
 * it loads the stored stage through the service's provider, derives a new stage from it, fans out
 * requests for stages 40 and 60, and saves the value. A tag string is built along the way and
 * logged at the end when there was an error or logging was switched on.
 */
package com.htc.mobiledata.services;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.htc.apputil.ProviderStore;
import com.htc.apputil.ProviderSession;
import com.htc.apputil.ServiceRequest;
import com.htc.apputil.SettingsAccessor;
import com.htc.apputil.SystemPropertiesReader;
import com.htc.apputil.WorkRequest;
import com.htc.mobiledata.DataSettingKey;

import java.util.Date;

class BootRequestHandler extends WorkRequest
{
	/**
	 * The owner whose context, logging, timer and fan-out helpers every branch uses.
	 */
	final BootComponent component;

	BootRequestHandler(BootComponent owner)
	{
		super();
		component = owner;
	}

	@Override
	public Object execute(WorkRequest arg)
	{
		// A null service means no provider, so nothing is loaded or saved.
		MdServiceComponent service = component.getService();
		StringBuilder tag = new StringBuilder();
		boolean logging = (component.isLoggingEnabled() || ServiceRequest._ServiceComponent.isVerbose());
		Long targetValue = null;
		Integer oobeStatus = null;
		Throwable errorStatus = null;
		// Whether to load the stored stage before deciding. It starts true and each request type
		// resets it.
		boolean shouldCheck = true;

		if (result instanceof ServiceRequest._ServiceComponent.BootUpRequest)
		{
			tag.append("init");
			// On boot-up the stored stage is read only in verbose mode, but the chosen targetValue
			// is still saved.
			shouldCheck = ServiceRequest._ServiceComponent.isVerbose();
			targetValue = 30L;
			try
			{
				// Reads setup_wizard_has_run with a default of 0. If the read throws, oobeStatus
				// stays null, which is handled the same as "not run".
				oobeStatus = new SettingsAccessor(component.getContext()).getIntWithDefault(1, "setup_wizard_has_run", 0);
			}
			catch(Throwable ex)
			{
				errorStatus = ex;
				Log.e(component.getLogTag(), component.describeRequest(null, result) + " unable to get oobe status", errorStatus);
			}
			if (oobeStatus != null)
				tag.append(oobeStatus);
			if (ServiceRequest._ServiceComponent.isVerbose())
			{
				String testStatus = new SystemPropertiesReader().getString("persist.mdfake.oobe_run");
				if (!TextUtils.isEmpty(testStatus))
				{
					// A non-empty test property forces oobeStatus to 0 through the assignment
					// inside append, so the setup-package check below runs as if setup had not
					// run.
					tag.append('[').append("fake").append(oobeStatus = 0).append(']');
				}
			}
			if ((oobeStatus == null) || (oobeStatus == 0))
			{
				PackageManager pm = null;
				try
				{
					pm = component.getContext().getPackageManager();
				}
				catch(Throwable ex)
				{
				}
				if (pm == null)
					tag.append(" (no pm)");
				else
				{
					PackageInfo pi = null;
					try
					{
						pi = pm.getPackageInfo("com.htc.android.htcsetupwizard", 0);
					}
					catch(Throwable ex)
					{
					}
					if (pi == null)
						tag.append(" (no pi)");
					else
					{
						ApplicationInfo ai = pi.applicationInfo;
						if (ai == null)
							tag.append(" (no ai)");
						else if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
							tag.append(" (not sys)");
						else
							targetValue = 20L;
					}
				}
			}
			// targetValue is 20 only when the setup package is found with FLAG_SYSTEM set, and 30
			// otherwise. A value of 30 arms the timer; 20 fans out with postfix "1.".
			switch(targetValue.intValue())
			{
			case 30:
				component.issueTimedCommand(result, true);
				break;
			case 20:
				component.dispatchBootRequests(result, "1.", true, false);
				break;
			}
			shouldCheck = (shouldCheck || ServiceRequest._ServiceComponent.isVerbose());
			logging = true;
		}
		else if (result instanceof RqojBootStateQuery)
		{
			tag.append("query");
			shouldCheck = true;
		}
		else if (result instanceof RqojRosieDone)
		{
			component.issueTimedCommand(result, false);
			shouldCheck = true;
		}
		// The provider is fetched only when there is something to read or write. Outside boot-up,
		// targetValue is still null here.
		ProviderSession provider = ((shouldCheck || (targetValue != null)) && (service != null)) ? service.getProvider() : null;
		if (provider != null)
		{
			Long previous = null;
			ProviderStore status = null;
			try
			{
				status = component.createStatus(DataSettingKey.BOOTUP);
			}
			catch (Throwable ex)
			{
				errorStatus = ex;
			}
			if (status != null)
			{
				if (shouldCheck)
				{
					boolean shouldRead = true;
					Object newValue = null;
					Throwable error = null;
					if ((result instanceof ServiceRequest._ServiceComponent.BootUpRequest) || (result instanceof RqojBootStateQuery))
						tag.append(' ');
					try
					{
						// A false load takes the store's error and follows the same "x" path as a
						// thrown exception.
						shouldRead = status.load(provider);
						if (shouldRead)
							newValue = status.getLong();
						else
							error = status.getError();
					}
					catch(Throwable ex)
					{
						error = ex;
					}
					if (error == null)
					{
						Object analyzed = null;
						try
						{
							analyzed = status.getResolved(true);
						}
						catch(Throwable ex)
						{
						}
						// previous stays null when the load failed, and the rules below treat that
						// like having no stored stage.
						previous = (Long)newValue;
						tag.append(newValue);
						if (analyzed != null)
							tag.append('@').append(analyzed);
					}
					else
					{
						if (logging)
							component.logDebug(result, "unable to query", error);
						tag.append('x');
						errorStatus = error;
					}
					// The new stage depends on the stored one. For example, RosieDone turns 35
					// into 40 and 50 into 70, but leaves 40 or 80 unchanged, and an unchanged
					// stage is not saved. QuickBoot enabled sets 60 when the stored stage is null
					// or at most 60; disabled always sets 50.
					if (result instanceof RqojOobeDone)
					{
						if (previous == null)
							targetValue = 30L;
						else if (previous < 30)
							targetValue = 30L;
						// Cancelling before scheduling restarts the timer. targetValue 30 is set
						// only when the stored stage is missing or below 30.
						component.issueTimedCommand(result, false);
						component.issueTimedCommand(result, true);
					}
					else if (result instanceof RqojQuickBoot)
					{
						if (((RqojQuickBoot)result).enabled)
						{
							if ((previous == null) || (previous <= 60))
								targetValue = 60L;
						}
						else
							targetValue = 50L;
					}
					else if (result instanceof RqojRosieDone)
					{
						if (previous == null)
							targetValue = 40L;
						else if (previous < 40)
							targetValue = 40L;
						else if ((40 < previous) && (previous <= 70))
							targetValue = 70L;
					}
					else if (result instanceof RqojAlarmTimeout)
					{
						// A timeout lifts only a known stage below 40. A null stage is left alone.
						if ((previous != null) && (previous < 40))
							targetValue = 40L;
					}
					else if (result instanceof RqojBootStateQuery)
						component.respond(result, previous, null);
					if (targetValue == null) {}
					else
						switch(targetValue.intValue())
						{
						// Only stages 40 and 60 trigger a fan-out, each with its own postfix and
						// flags. Other stages are only saved.
						case 40:
							component.dispatchBootRequests(result, "2.", false, false);
							break;
						case 60:
							component.dispatchBootRequests(result, "3.", false, true);
							break;
						}
				}
				// Saves whenever a target was chosen, even one equal to the stored value, e.g.
				// QuickBoot enabled over a stored 60.
				if (targetValue != null)
				{
					if (shouldCheck)
						tag.append(" -> ");
					else
						tag.append(" set to ");
					tag.append(targetValue);
					Throwable saveError;
					try
					{
						// A false return takes the store's error, and "(x)" in the tag marks the
						// failure.
						if (!status.saveLongAt(provider, targetValue, (Date) null))
							saveError = status.getError();
						else
							saveError = null;
					}
					catch(Throwable ex)
					{
						saveError = ex;
					}
					if (saveError != null)
					{
						tag.append("(x)");
						errorStatus = saveError;
					}
					logging = true;
				}
			}
			else
			{
				tag.append(" no boot status");
				logging = true;
			}
		}
		else
		{
			tag.append(" (no ss)");
			logging = true;
		}
		if ((tag != null) && ((errorStatus != null) || logging))
			component.logDebug(result, tag.toString(), errorStatus);
		return null;
	}

	@Override
	public void onFinished(boolean cancel)
	{
		// Runs whether or not the task was cancelled: the owner is resumed and then detached.
		component.resume();
		component.detach();
	}
}
