/*
 * Handles one request on behalf of SvcpPhoneState, choosing a branch by the type of the request
 * held in result: query or SIM change, broadcast intent, listener callback, or timeout. execute
 * resolves the number of phones, asks SvcpPhoneState to record state and build a response, and
 * returns a PhoneStateResult. onFinished then reads that value back to start the listener,
 * register callbacks and schedule or cancel the timeout. Both steps accumulate a diagnostic
 * StringBuilder that is logged only when logging is enabled, the component is verbose, a Throwable
 * was caught or an odd case sets force.
 */
package com.htc.mobiledata.services;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.htc.apputil.ReflectionHelper;
import com.htc.apputil.ServiceRequest;
import com.htc.apputil.SystemPropertiesReader;
import com.htc.apputil.WorkRequest;
import com.htc.mobiledata.MobileDataUtils;

class PhoneStateQueryTask extends WorkRequest
{

    /**
     * Null until the first query or SIM-change request resolves it; after that it is reused, so
     * reflection and the property override run only once per task instance.
     */
    Integer phoneCount;
    final SvcpPhoneState phoneState;

    PhoneStateQueryTask(SvcpPhoneState state)
    {
        super();
        phoneState = state;
    }

    @Override public Object execute(WorkRequest task)
    {
        MdServiceComponent service = phoneState.getService();
        boolean force = false;
        StringBuilder msg = new StringBuilder();
        boolean changed = false;

        // force makes the collected message be logged even when no Throwable was caught.
        if (phoneState.isLoggingEnabled() || ServiceRequest._ServiceComponent.isVerbose())
            force = true;
        Throwable err = null;
        Long[] times = null;
        int code;
        int api;
        PhoneStateResult stateResult;

        // Without a service the host values fall back to the platform API level and code 0.
        if (service != null)
        {
            api = service.getHostService();
            code = service.notifyHost();
        }
        else
        {
            api = MobileDataUtils.getApiLevel();
            code = 0;
        }

        // Per-subscription times are fetched up front only when an earlier request already found
        // more than one phone.
        if (phoneCount != null && phoneCount > 1)
        {
            if (service != null)
                times = service.queryRequestTimes(result, phoneCount);
            else
                times = MobileDataUtils.getSubIdList(phoneState.getContext(), result, phoneCount);
        }

        if ((result instanceof RqojPhoneServiceStateQuery) || (result instanceof RqojPhoneSimChanged))
        {
            if (result instanceof RqojPhoneServiceStateQuery)
                msg.append("query ");
            else if (result instanceof RqojPhoneSimChanged)
                msg.append("sim ");
            msg.append(code);
            msg.append(" p");
            // First resolution of the phone count; the letter p is followed by the API level, a
            // colon if reflection succeeded, and finally the count.
            if (phoneCount == null)
            {
                msg.append(api);
                ReflectionHelper helper = new ReflectionHelper(null, null);
                // getPhoneCount is looked up and called by reflection only on API 21 or higher;
                // any failure leaves phoneCount null and keeps the Throwable, which forces
                // logging.
                if (api >= 21)
                {
                    TelephonyManager tm = null;
                    try
                    {
                        tm = (TelephonyManager) phoneState.getContext().getSystemService(
                                Context.TELEPHONY_SERVICE);
                    }
                    catch (Throwable ignored)
                    {
                        err = ignored;
                    }
                    if (tm != null)
                    {
                        Object method = helper.getExecutable(
                                "android.telephony.TelephonyManager", "getPhoneCount", new Class[0]);
                        if (method != null)
                        {
                            try
                            {
                                phoneCount = (Integer) ReflectionHelper.invokeExecutable(method,
                                        tm);
                                if (phoneCount != null)
                                    msg.append(':');
                            }
                            catch (Throwable ignored)
                            {
                                err = ignored;
                            }
                        }
                    }

                }
                // In verbose mode a system property can override the count. For example, "2" sets
                // it to 2, and "null" clears it so it defaults to 1 below. Any other unparsable
                // text is ignored.
                if (ServiceRequest._ServiceComponent.isVerbose())
                {
                    String faked = (new SystemPropertiesReader())
                            .getString("persist.mdfake.nbr_sim");
                    if (!TextUtils.isEmpty(faked))
                    {
                        Integer sim = null;
                        try
                        {
                            sim = Integer.valueOf(faked);
                        }
                        catch (Throwable ignored)
                        {
                        }
                        if ((sim != null) || (TextUtils.equals(faked, "null")))
                        {
                            String pvs = String.valueOf(phoneCount);
                            String nvs = String.valueOf(sim);
                            Log.d(phoneState.getLogTag(), "[DEV] fake number of phone : " + pvs
                                    + " -> " + nvs);
                            phoneCount = sim;
                        }
                    }
                }

                // An unknown count defaults to 1 and is marked "def" in the message, for example
                // "query 0 p19def1".
                if (phoneCount == null)
                {
                    msg.append("def");
                    phoneCount = 1;
                }
                else if (phoneCount > 1)
                {
                    if (service != null)
                        times = service.queryRequestTimes(result, phoneCount);
                    else
                        times = MobileDataUtils.getSubIdList(phoneState.getContext(), result,
                                phoneCount);
                }
            }
            msg.append(phoneCount);
            // Only a query enqueues the request and builds a response; a SIM change leaves changed
            // false.
            if (result instanceof RqojPhoneServiceStateQuery)
            {
                phoneState.enqueueRequest(result, msg);
                changed = phoneState.buildResponse(result, phoneCount, msg);
            }

            String name = phoneState.label;
            // The service-state action name is resolved once and cached in phoneState.label. If
            // the static field cannot be read, the literal action is used, " xSS" is appended and
            // logging is forced.
            if (TextUtils.isEmpty(name))
            {
                name = MobileDataUtils
                        .readStaticString("com.android.internal.telephony.TelephonyIntents",
                                "ACTION_SERVICE_STATE_CHANGED");
                if (TextUtils.isEmpty(name))
                {
                    name = "android.intent.action.SERVICE_STATE";
                    msg.append(" xSS");
                    force = true;
                }
                phoneState.label = name;
            }

            stateResult = new PhoneStateResult(phoneState);
            stateResult.phoneCount = phoneCount;
            // These two actions are what onFinished passes to startListener when no listener
            // exists yet.
            stateResult.actions = new String[]
            {
                    name,
                    TelephonyManager.ACTION_PHONE_STATE_CHANGED,
            };
            stateResult.times = times;
            stateResult.changed = changed;
        }
        else if (result instanceof RqojPhoneServiceStateIntent)
        {
            msg.append("intent ");
            msg.append(code);
            stateResult = new PhoneStateResult(phoneState);
            Intent intent = ((RqojPhoneServiceStateIntent) result).intent;
            if (intent != null)
            {
                msg.append(' ');
                msg.append(((RqojPhoneServiceStateIntent) result).index);
                msg.append("th");
                Long subId = phoneState.getSubscriptionId(api, intent, msg);
                Long time = ((RqojPhoneServiceStateIntent) result).receivedAt;
                // Appends the age in hex. For example, elapsedRealtime 5000 with receivedAt 4744
                // gives "@-x100".
                if (time != null)
                {
                    msg.append("@-x");
                    msg.append(Long.toHexString(SystemClock.elapsedRealtime() - time));
                }
                String action = intent.getAction();
                // A phone-state broadcast only records call state and leaves stateResult.changed
                // false, so onFinished will not cancel the timeout for it.
                if (TextUtils.equals(action, TelephonyManager.ACTION_PHONE_STATE_CHANGED))
                {
                    msg.append(" call");
                    phoneState.recordCallState(result, subId, time, phoneCount, times, msg);
                }
                else
                {
                    ServiceState state = null;
                    // The ServiceState is rebuilt from the intent extras through a reflective
                    // static call. A null return, a foreign type, a thrown error or a missing
                    // method each only annotate the message and record nothing.
                    Object method = phoneState.getNewFromBundleMethod();
                    Object ret = null;
                    if (method != null)
                    {
                        try
                        {
                            ret = ReflectionHelper.invokeExecutable(method, null, intent.getExtras());
                            if (ret == null)
                            {
                                msg.append(" missing");
                            }
                            else if (ret instanceof ServiceState)
                            {
                                state = (ServiceState) ret;
                            }
                            else
                            {
                                msg.append(" un-identify: ");
                                msg.append(ret);
                            }
                        }
                        catch (Throwable ignored)
                        {
                            err = ignored;
                            msg.append(" corrupted");
                        }
                    }
                    else
                    {
                        msg.append(" unable to re-construct");
                    }

                    if (state != null)
                    {
                        phoneState.recordServiceState(result, subId, null, state, time, phoneCount,
                                times, msg);
                        stateResult.changed = phoneState.buildResponse(result, phoneCount, msg);
                    }
                }
            }

        }
        else if (result instanceof RqojPhoneServiceStateListenerCallback)
        {
            msg.append("callback ");
            msg.append(code);
            stateResult = new PhoneStateResult(phoneState);
            ServiceState state = ((RqojPhoneServiceStateListenerCallback) result).serviceState;
            Long subId = ((RqojPhoneServiceStateListenerCallback) result).subId;

            msg.append(' ');
            SvcpPhoneState.appendSubscription(msg, subId);

            Long time = ((RqojPhoneServiceStateListenerCallback) result).calledAt;
            if (time != null)
            {
                msg.append("@-x");
                msg.append(Long.toHexString(SystemClock.elapsedRealtime() - time));
            }

            // A callback without a ServiceState is noted as missing and forces logging.
            if (state != null)
            {
                phoneState.recordServiceState(result, subId, null, state, time, phoneCount, times,
                        msg);
                stateResult.changed = phoneState.buildResponse(result, phoneCount, msg);
            }
            else
            {
                msg.append(" missing");
                force = true;
            }
        }
        else if (result instanceof RqojPhoneServiceStateResultTimeout)
        {
            msg.append("timeout ");
            msg.append(code);
            stateResult = new PhoneStateResult(phoneState);
            phoneState.appendSubscriptions(result, phoneCount, times, msg);
            // The buildResponse result is discarded here, so a timeout's changed flag stays false
            // and onFinished never cancels the timer for it.
            phoneState.buildResponse(result, phoneCount, msg);
        }
        else
        {
            // Any other request type yields null, and onFinished skips all work for it.
            stateResult = null;
        }

        if ((msg != null) && ((err != null) || force))
        {
            phoneState.logDebug(result, msg.toString(), err);
        }
        return stateResult;
    }

    /**
     * Runs after execute and acts on the PhoneStateResult that execute returned, read back through
     * getValue.
     */
    @Override public void onFinished(boolean cancelled)
    {
        // The shared state is resumed and detached before any listener or timer work, whether or
        // not the task was cancelled.
        phoneState.resume();
        phoneState.detach();
        boolean force = false;
        StringBuilder msg = new StringBuilder();
        if (phoneState.isLoggingEnabled() || ServiceRequest._ServiceComponent.isVerbose())
            force = true;
        if ((result instanceof RqojPhoneServiceStateQuery)
                || (result instanceof RqojPhoneSimChanged))
        {
            Object value = getValue();
            boolean changed = false;
            String[] actions = null;
            Long[] times = null;
            if (value != null && value instanceof PhoneStateResult)
            {
                if (((PhoneStateResult) value).phoneCount != null)
                {
                    // A resolved phone count is copied into defaultSubId, which decides delicate
                    // below.
                    phoneState.defaultSubId = ((PhoneStateResult) value).phoneCount;
                }
                actions = ((PhoneStateResult) value).actions;
                times = ((PhoneStateResult) value).times;
                changed = ((PhoneStateResult) value).changed;
            }
            boolean changed2 = false;
            if (phoneState.stateListener == null)
            {
                msg.append(" listen");
                Boolean registered = phoneState.startListener(result, actions,
                        phoneState.timeoutHandler, msg);
                // Only an explicit false from startListener forces logging; a null result does
                // not.
                if (registered != null && !registered)
                    force = true;
                changed2 = true;
            }

            // With one phone and no times, a single null entry is supplied. For example,
            // defaultSubId 1 gives times of length 1, while defaultSubId 2 keeps times as fetched,
            // which may be null.
            boolean delicate = (phoneState.defaultSubId != null && phoneState.defaultSubId > 1);
            if (!delicate && times == null)
                times = new Long[1];

            // The non-short-circuit | makes registerCallbacks run even when a listener was just
            // started. A timeout is scheduled if either step reports a change.
            if (phoneState.registerCallbacks(result, times, msg) | changed2)
            {
                phoneState.scheduleTimeout(result, delicate, msg);
                force = true;
            }
            else if (changed)
            {
                msg.append(" tmr-no-need");
                phoneState.cancelTimeout();
            }
            // An empty message is nulled so the final check skips logging.
            if (msg.length() <= 0)
                msg = null;
        }
        else if ((result instanceof RqojPhoneServiceStateIntent)
                || (result instanceof RqojPhoneServiceStateListenerCallback)
                || (result instanceof RqojPhoneServiceStateResultTimeout))
        {
            Object value = getValue();
            // A state update that changed the response stops the pending timeout.
            if ((value != null && value instanceof PhoneStateResult)
                    && ((PhoneStateResult) value).changed)
            {
                msg.append(" tmr-stop");
                phoneState.cancelTimeout();
            }
            if (msg.length() <= 0)
                msg = null;
        }
        else
        {
            msg = null;
        }
        if ((msg != null) && force)
        {
            phoneState.logDebug(result, msg.toString(), (Throwable) null);
        }
    }
}
