/*
 * Runs one data-setting notification. execute turns the request held in result into a
 * MOBILEDATA_MODE intent with one extra for each enabled slot, plus a short summary text. It then
 * starts each exported service that requires the platform permission and counts the starts per
 * user code. After that it forwards the same intent through the owner's shared service and logs a
 * status line when an error occurred or logging is on. onFinished resumes the owner before
 * detaching it, once the task has ended.
 */
package com.htc.mobiledata.services;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.util.Log;

import com.htc.apputil.IntentForwarder;
import com.htc.apputil.ResultHolder;
import com.htc.apputil.WorkRequest;
import com.htc.mobiledata.receivers.ReceiveIntentForMultiUserMode;

import java.util.ArrayList;
import java.util.List;

class DataNotifyTask extends WorkRequest
{
	/**
	 * The component that created this task; it supplies the context, log tag, logging flags and
	 * shared service, and is resumed and detached in onFinished.
	 */
	final DataNotifyComponent owner;
	DataNotifyTask(DataNotifyComponent component)
	{
		owner = component;
	}
	@Override
	public Object execute(WorkRequest task)
	{
		// Collects the final log line, starting with the description of the request and ending
		// with the slot summary kept in out.
		StringBuilder status = new StringBuilder();		
		owner.describeRequest(status, result);
		Intent intent = new Intent("com.htc.intent.action.MOBILEDATA_MODE");
        // Stays null for any other request type, such as a boot-up request; then the first five
        // slot blocks run with null values, and the sixth slot and the message are skipped.
        RqojDataSettingNotify temp = null;
        if (result instanceof RqojDataSettingNotify)
        {
            temp = (RqojDataSettingNotify)result;
        }
        StringBuilder out = new StringBuilder();
        out.append(" for ");
	    // Each slot block adds its extra and appends a two-letter tag with the decimal value, e.g.
	    // slot1Time 1500 gives "Pa1500" and a null time gives "Pa-".
	    if (null == temp || temp.slot1Enabled)
	    {
        	Long tmp = null;
        	if (null != temp)
        		tmp = temp.slot1Time;
        	DataNotifyComponent.putSlotExtra(intent, "dataPath", tmp);
            out.append("Pa");
            DataNotifyComponent.appendSlotValue(out, tmp, false);
	    }
	    if (null == temp || temp.slot2Enabled)
	    {
        	Long tmp = null;
        	if (null != temp)
        		tmp = temp.slot2Time;
            DataNotifyComponent.putSlotExtra(intent, "dataSetting", tmp);
            out.append("Dt");
            DataNotifyComponent.appendSlotValue(out, tmp, false);
	    }
	    if (null == temp || temp.slot3Enabled)
	    {
        	Long tmp = null;
        	if (null != temp)
        		tmp = temp.slot3Time;
            DataNotifyComponent.putSlotExtra(intent, "dataSettingMenu", tmp);
            out.append("Mu");
            DataNotifyComponent.appendSlotValue(out, tmp, false);
	    }
	    if (null == temp || temp.slot4Enabled)
	    {
        	Long tmp = null;
        	if (null != temp)
        		tmp = temp.slot4Time;
            DataNotifyComponent.putSlotExtra(intent, "roamingSetting", tmp);
            out.append("Rm");
            DataNotifyComponent.appendSlotValue(out, tmp, false);
	    }
	    if (null == temp || temp.slot5Enabled)
	    {
        	Long tmp = null;
        	if (null != temp)
        		tmp = temp.slot5Time;
            DataNotifyComponent.putSlotExtra(intent, "roamSoundSetting", tmp);
            out.append("Rs");
            DataNotifyComponent.appendSlotValue(out, tmp, false);
	    }
	    // Unlike the first five slots, this one is added only when a notify request is present and
	    // its flag is set.
	    if (null != temp && temp.slot6Enabled)
	    {
        	Long tmp = null;
        	if (null != temp)
        		tmp = temp.slot6Time;
	        DataNotifyComponent.putSlotExtra(intent, "dataDialog", tmp);
            out.append("Wd");
            DataNotifyComponent.appendSlotValue(out, tmp, false);
	    }
	    // The message text itself becomes the extra name with a null value, so receivers see only
	    // the key; the summary shows it as "Cs[text]".
	    if (null != temp && temp.notifyFlag && !TextUtils.isEmpty(temp.notifyMessage))
	    {
	    	DataNotifyComponent.putSlotExtra(intent, temp.notifyMessage, null);
            out.append("Cs[");
            out.append(temp.notifyMessage);
            out.append(']');
	    }

		// Holds the query failure first; a later forward failure replaces it. Whatever it holds
		// ends up attached to the final log line.
		Throwable riseError = null;
        int serviceHited = 0;
	    if (null != intent)
	    {
	    	IntentForwarder forwarder = new IntentForwarder(0, intent, 3);
	    	ArrayList<ResultHolder> holders = null;
        	try
        	{
		    	// Each returned holder pairs a code, logged as the user ("usr"), with the resolved
		    	// items for that code.
		    	holders = forwarder.queryReceivers(owner.getContext(), false);
        	}
        	catch (Throwable err)
        	{
        		riseError = err;
        	}
        	// With no holders, or an empty list, the status reads " no service listening" and no
        	// service is started directly.
        	if (null != holders && holders.size() > 0)
        	{
        		StringBuilder appended = new StringBuilder();
                for(ResultHolder aResult : holders)
        		{
                    if (null != aResult && null != aResult.items && aResult.items.size() > 0)
            		{
                        int hit = 0;
                        for(ResolveInfo aItem : (List<ResolveInfo>) aResult.items)
            		    {
                            StringBuilder log = null;
            			    Throwable error = null;
            			    // Only an exported service whose required permission equals the
            			    // platform permission is started; any other item is only logged, and
            			    // only in verbose mode.
            			    if (null != aItem && null != aItem.serviceInfo && aItem.serviceInfo.exported && TextUtils.equals(aItem.serviceInfo.permission, "com.htc.permission.APP_PLATFORM"))
            			    {
            				    // Each start uses a copy of the intent limited to that item's
            				    // package, with its own forwarder, so the shared intent keeps no
            				    // package.
            				    Intent target = new Intent(intent);
            				    target.setPackage(aItem.serviceInfo.packageName);
            				    forwarder = new IntentForwarder(0, target, 3);
            				    try
            				    {
            					    // Failures come back either as the returned Throwable or as a
            					    // caught exception, so one failing service does not stop the
            					    // loop over the remaining items.
            					    error = forwarder.startService(owner.getContext(), aResult.code, ReceiveIntentForMultiUserMode.class);
            				    }
            				    catch (Throwable err)
            				    {
            					    error = err;
            				    }
            				    // A successful start is logged only when logging or verbose mode
            				    // is on, while a failed start is logged in every case.
            				    if (null == error)
            				    {
            				        hit++;
                                    if (owner.isLoggingEnabled() || DataNotifyComponent.isVerbose())
            					    {
                			        log = new StringBuilder();
                			        owner.describeRequest(log, result);
                                    log.append(" service notify");
                    			    }
            				    }
            				    else
            				    {
            				        log = new StringBuilder();
            				        owner.describeRequest(log, result);
                                     log.append(" service notify failure");
            				    }
            			    }
            			    else if (DataNotifyComponent.isVerbose())
            			    {
            				    log = new StringBuilder();
            				    owner.describeRequest(log, result);
            				    log.append(" service not acceptable");
            			    }
                            // Adds the user code and the package/class name, and flags a service
                            // that is not enabled or lacks the platform permission.
                            if (null != log)
                            {
                            	if (null != aResult.code)
                            	{
                            		log.append(" (usr");
                            		log.append(aResult.code);
                            		log.append(')');
                            	}
                            	if (null != aItem)
                            	{
                            		log.append(" - ");
                            		if (null != aItem.serviceInfo)
                            		{
                            			log.append(aItem.serviceInfo.packageName);
                            			if (!TextUtils.isEmpty(aItem.serviceInfo.name))
                            			{
                        				    log.append('/');
                        				    log.append(aItem.serviceInfo.name);
                            			}
                            			if (!aItem.serviceInfo.isEnabled())
                            			{
                            				log.append(", not enabled");
                            			}
                            			if (!TextUtils.equals(aItem.serviceInfo.permission, "com.htc.permission.APP_PLATFORM"))
                            			{
                            				log.append(", no permission");
                            			}
                            		}
                            	}
                                // A SecurityException is logged as two warning lines without a
                                // stack trace; any other error, or none, goes to debug with the
                                // throwable attached.
                                if (null != error && (error instanceof SecurityException))
                                {
                                    Log.w(owner.getLogTag(), log.toString());
                                    Log.w(owner.getLogTag(), error.toString());
                                }
                                else
                                {
                                    Log.d(owner.getLogTag(), log.toString(), error);
                                }
                            }
            		    }
                        // Records the count per holder as "code:hits ", e.g. code 10 with two
                        // starts gives "10:2 " and a null code gives "-:2 ".
                        if (hit > 0)
                        {
                        	serviceHited += hit;
                            if (null != aResult.code)
                                appended.append(aResult.code);
                            else
                                appended.append('-');
                            appended.append(':');
                            appended.append(hit);
                            appended.append(' ');
            		    }
            		}
        		}
                // Produces text such as " notify 3(0:1 10:2 )", after which the slot summary from
                // out is appended.
                status.append(" notify ");
                status.append(serviceHited);
                if (appended.length()>0)
                {
                    status.append('(');
                    status.append(appended.toString());
                    status.append(')');
                }
        	}
        	else
        	{
                status.append(" no service listening");
        	}
        	status.append(out.toString());
	    }
        // After the direct starts, the same intent is also forwarded through the shared service
        // with the platform permission; without that service, an UnsupportedOperationException is
        // recorded as the error.
        MdServiceComponent service = owner.getService();
	    Throwable error = null;
	    if (null != service)
	    {
            error = service.forwardIntent(intent, "com.htc.permission.APP_PLATFORM");
	    }
	    else
	    {
	    	error = new UnsupportedOperationException("no shared existed");
	    }
	    if (null != error)
	    {
	    	riseError = error;
	    }
	    // An error forces the log line out even when logging and verbose mode are both off.
	    if (null!=status && (null!=riseError ||  owner.isLoggingEnabled() || DataNotifyComponent.isVerbose()))
	    {
            Log.d(owner.getLogTag(), status.toString(), riseError);
	    }
    	return null;
	}
	/**
	 * Runs after execute whatever the outcome: the owner is resumed first and then detached.
	 */
	@Override
	public void onFinished(boolean success)
	{
		owner.resume();
		owner.detach();
		return;
	}
}
