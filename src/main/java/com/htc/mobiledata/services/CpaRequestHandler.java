/*
 * Runs one step of the CPA APN workflow on a worker and records what it did through the shared
 * customization object. Boot-up, on/off and timeout requests are handled at once. Manager, alarm,
 * running-app and re-check requests are first re-posted as a SIM state query, and APN status
 * events as a service state query. Each query's reply comes back later as a new `result` whose
 * `getRequest()` is that query, and the query's `request` field holds the original request. When a
 * reply produces a `CpaRequest`, `execute` reads and rewrites rows of the telephony carriers
 * provider. It turns a CPA APN on when SIM keys were found and restores the saved APN otherwise,
 * then sends the collected batch operations. `customization.cpaList`, `stateChanged` and
 * `connectionStatus` are the state shared with the customization object, and `onFinished` resumes
 * and then detaches it.
 */
package com.htc.mobiledata.services;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.htc.apputil.ProviderSession;
import com.htc.apputil.ReflectionHelper;
import com.htc.apputil.ServiceRequest;
import com.htc.apputil.SystemPropertiesReader;
import com.htc.apputil.WorkRequest;
import com.htc.mobiledata.MobileDataFeatures;
import com.htc.mobiledata.MobileDataUtils;
import com.htc.mobiledata.RetryConfig;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * A work request tied to one customization object, which does all provider, broadcast, timer and
 * logging work; `execute` handles exactly one request per call and always returns null.
 */
class CpaRequestHandler extends WorkRequest {
    /**
     * Holds the shared state that this handler reads and resets, notably `cpaList` (the saved CPA
     * entries), `stateChanged` and `connectionStatus`.
     */
    final SvcpKddiCustomization customization;
    
    CpaRequestHandler(final SvcpKddiCustomization customization) {
        this.customization = customization;
        return;
    }
    
    /**
     * Resumes the customization first and detaches it afterwards, whatever the flag passed in.
     */
    @Override
    public void onFinished(final boolean changingCfg) {
        customization.resume();
        customization.detach();
        return;
    }
    
    @Override
    public Object execute(final WorkRequest task) {
        // May be null; the command code then becomes 0, and any CPA request later stops with ", no
        // ss" instead of touching the provider.
        final MdServiceComponent svc = customization.getService();
        StringBuilder msg = new StringBuilder();
        // whether the message is to be logged
        boolean changingCfg = customization.isLoggingEnabled() || ServiceRequest._ServiceComponent.isVerbose();
        Throwable inspectError = null;
        // The command code is only appended to the log text and compared with the two boot values
        // below; it never selects a provider operation by itself.
        final int cmd = (svc != null) ? svc.notifyHost() : 0;
        CpaRequest cpaReq = null;
        LinkedList<String> keys = null;
        String fakeCpaApn = null;
        // Only in verbose mode is a fake APN read from a system property. When set, it replaces
        // the request's APN, skips the APN/user check, supplies a placeholder key when no SIM keys
        // exist, and lets the apply step run even when no configuration row was found.
        if (ServiceRequest._ServiceComponent.isVerbose()) {
            final String cpaApn = new SystemPropertiesReader().getString("persist.mdfake.cpaApn");
            if (! TextUtils.isEmpty(cpaApn)) {
                fakeCpaApn = cpaApn;
            }
        }
        /* handle the request */
        Throwable lastError = null;
        // On boot, the feature flag is mirrored into the provider flag. Only for command codes 31
        // and 79 is a DEFAULT request built, and only when a saved CPA list exists, so the
        // telephony step below restores the earlier APN.
        if (result instanceof ServiceRequest._ServiceComponent.BootUpRequest) {
            // a boot-up strap
            final boolean dataOn = MobileDataFeatures.cpaFeature.isEnabled();
            msg.append("boot ").append(cmd).append(dataOn ? " on" : " off");
            lastError = customization.setProviderFlag(null, dataOn, msg);
            switch (cmd) {
            case 31:
            case 79:
                lastError = customization.notifyHost();
                // A non-empty `cpaList` means a CPA setup was saved earlier, so there is something
                // to roll back; `notifyHost` is called first, right before the list is checked.
                if ((customization.cpaList != null) && (customization.cpaList.size() > 0)) {
                    cpaReq = new CpaRequest("cpaReq");
                    CpaParam param = new CpaParam(cpaReq.name);
                    param.key = "mode";
                    param.value = "DEFAULT";
                    cpaReq.params.add(param);
                    msg.append(", rollback");
                } else {
                    cpaReq = null;
                }
                // Runs for both boot codes whether or not a rollback request was built.
                customization.resetConnectStatus();
                break;
            default:
                /* just ignore it */
                cpaReq = null;
                break;
            }
            // With no keys, any rollback request built here goes through the turning-off path of
            // the telephony step.
            keys = null;
        } else if (result instanceof RqojCpaManagerOnOff) {
            // update mobile data state, and / or enable CPA feature
            final boolean dataOn = MobileDataFeatures.cpaFeature.isEnabled();
            msg.append("rework ").append(cmd).append(dataOn ? " on" : " off");
            // Passes the request's own on/off state together with the current feature state; no
            // provider rows are touched on this path.
            lastError = customization.setProviderFlag(((RqojCpaManagerOnOff) result).onOffState, dataOn, msg);
            keys = null;
            cpaReq = null;
        } else if ((result instanceof RqojCpaManagerRequest) || (result instanceof RqojAlarmTimeout)
                || (result instanceof RqojPhoneRunningApp) || (result instanceof RqojCpaManagerReCheck)) {
            // need to check SIM state before any action
            final RqojSimStateQuery query = new RqojSimStateQuery(result.getName());
            query.request = result;
            customization.post(query);
            /* hold here */
            keys = null;
            lastError = null;
            msg = null;
            cpaReq = null;
        } else if (result instanceof RqojApnConnectionStatus) {
            // need to acquire service state first
            final RqojServiceStateQuery query = new RqojServiceStateQuery(result.getName());
            query.request = result;
            customization.post(query);
            /* hold here */
            keys = null;
            lastError = null;
            msg = null;
            cpaReq = null;
        } else if (result instanceof RqojCpaConnectionTimeOut) {
            // the CPA connection procedure raised a timeout event
            msg.append("timeout ").append(cmd);
            // `stateChanged` is ORed in after `checkTimeout`, so a timeout that changed the state
            // forces the message to be logged.
            lastError = customization.checkTimeout(result, msg);
            changingCfg |= customization.stateChanged;
            keys = null;
            cpaReq = null;
        } else {
            // Everything else must be the reply to a query posted earlier; a null inner request is
            // logged as an illegal result.
            final ServiceRequest._ServiceComponent.Request realRequest = result.getRequest();
            if (realRequest != null) {
                if (realRequest instanceof RqojSimStateQuery) {
                    // SIM info was gotten
                    final ServiceRequest._ServiceComponent.Request simReq = ((RqojSimStateQuery) realRequest).request;
                    if (simReq != null) {
                        // A manager request carries its settings in a bundle, and each entry is
                        // copied into a parameter of the new request. Several keys are renamed on
                        // the way (authType to authtype, userId to user, proxyHost to proxy,
                        // proxyPort to port); the later lookups use "mode", "PACKAGE", "apn" and
                        // "user".
                        if (simReq instanceof RqojCpaManagerRequest) {
                            if (simReq.data != null) {
                                cpaReq = new CpaRequest("cpaReq");
                                customization.putBundleValue(simReq.data, "mode", String.class,
                                        cpaReq, "mode");
                                customization.putBundleValue(simReq.data, "reqSeqNo", Integer.class,
                                        cpaReq, "reqSeqNo");
                                customization.putBundleValue(simReq.data, "reqTime", Long.class,
                                        cpaReq, "reqTime");
                                customization.putBundleValue(simReq.data, "belongTo", Integer.class,
                                        cpaReq, "belongTo");

                                customization.putBundleValue(simReq.data, "managerTime", Long.class,
                                        cpaReq, "managerTime");
                                customization.putBundleValue(simReq.data, "callerPackage", String.class,
                                        cpaReq, "callerPackage");
                                customization.putBundleValue(simReq.data, "UID", Integer.class,
                                        cpaReq, "UID");
                                customization.putBundleValue(simReq.data, "PID", Integer.class,
                                        cpaReq, "PID");
                                customization.putBundleValue(simReq.data, "PACKAGE", String.class,
                                        cpaReq, "PACKAGE");

                                customization.putBundleValue(simReq.data, "authType", Integer.class,
                                        cpaReq, "authtype");
                                customization.putBundleValue(simReq.data, "apn", String.class,
                                        cpaReq, "apn");
                                customization.putBundleValue(simReq.data, "userId", String.class,
                                        cpaReq, "user");
                                customization.putBundleValue(simReq.data, "password", String.class,
                                        cpaReq, "password");
                                customization.putBundleValue(simReq.data, "dns1", String.class,
                                        cpaReq, "dns1");
                                customization.putBundleValue(simReq.data, "dns2", String.class,
                                        cpaReq, "dns2");
                                customization.putBundleValue(simReq.data, "proxyHost", String.class,
                                        cpaReq, "proxy");
                                customization.putBundleValue(simReq.data, "proxyPort", String.class,
                                        cpaReq, "port");
                                lastError = null;
                            } else {
                                // A manager request without a bundle builds no request and is only
                                // logged.
                                msg.append("no data");
                                changingCfg = true;
                                cpaReq = null;
                                lastError = null;
                            }
                        } else if ((simReq instanceof RqojAlarmTimeout) || (simReq instanceof RqojCpaManagerReCheck)) {
                            // Alarm timeouts and re-checks reuse the saved "cpaReq" entry;
                            // `notifyCpaState` is told through its boolean flag whether the
                            // trigger was the alarm.
                            if (simReq instanceof RqojAlarmTimeout) {
                                msg.append("timeout ");
                            } else if (simReq instanceof RqojCpaManagerReCheck) {
                                msg.append("app switch ");
                            }
                            msg.append(cmd);
                            lastError = customization.notifyHost();
                            if ((customization.cpaList != null) && (customization.cpaList.size() > 0)) {
                                final CpaRequest db = CpaRequest.findRequest(customization.cpaList, "cpaReq");
                                if (db != null) {
                                    lastError = customization.notifyCpaState(db, simReq instanceof RqojAlarmTimeout);
                                    msg.append(" re-check");
                                } else {
                                    // The list exists but holds no "cpaReq" entry; its size is
                                    // logged, for example " db*2 invalid".
                                    msg.append(" db*").append(customization.cpaList.size()).append(" invalid");
                                    changingCfg = true;
                                }
                                cpaReq = null;
                            } else {
                                msg.append(" ignore");
                                cpaReq = null;
                            }
                        } else if (simReq instanceof RqojPhoneRunningApp) {
                            msg.append("detect ").append(cmd);
                            lastError = customization.notifyHost();
                            if ((customization.cpaList != null) && (customization.cpaList.size() > 0)) {
                                final CpaRequest db = CpaRequest.findRequest(customization.cpaList, "cpaReq");
                                if (db != null) {
                                    // `checkProcessState` gives a three-way answer: null when the
                                    // check has expired, true while the app is still in use, and
                                    // false when it is gone, which triggers a DEFAULT rollback.
                                    final Boolean inUse = customization.checkProcessState(db, (RqojPhoneRunningApp) simReq, msg);
                                    if (inUse == null) {
                                        // time-out
                                        msg.append(" expired");
                                    } else if (inUse.booleanValue()) {
                                        // Only a `pid2` value of 38 re-arms the timer; any other
                                        // running state is just logged.
                                        if (((RqojPhoneRunningApp) simReq).pid2.intValue() == 38) {
                                            customization.issueTimer(result, true);
                                            msg.append(" re-trigger");
                                        }else{
                                            msg.append(" still running");
                                        }
                                    } else {
                                        cpaReq = new CpaRequest("cpaReq");
                                        final CpaParam param = new CpaParam(cpaReq.name);
                                        param.key = "mode";
                                        param.value = "DEFAULT";
                                        cpaReq.params.add(param);
                                        msg.append(", rollback");
                                        changingCfg = true;
                                    }
                                } else {
                                    msg.append(" db*").append(customization.cpaList.size()).append(" invalid");
                                    changingCfg = true;
                                }
                            } else {
                                // just ignore it
                                msg.append(" ignore");
                                cpaReq = null;
                            }
                        } else {
                            // not possible
                            msg.append("incorrect response:").append(realRequest);
                            changingCfg = true;
                            cpaReq = null;
                            lastError = null;
                        }
                        /* CPA request handling */
                        if (cpaReq != null) {
                            // The mode decides the path: NAVI turns CPA on, DEFAULT turns it off,
                            // and any other value or a missing mode goes to the unsupported
                            // branch.
                            CpaParam mode = cpaReq.findParam("mode");
                            Boolean enable;
                            if (mode != null) {
                                if (TextUtils.equals(mode.value, "NAVI")) {
                                    enable = Boolean.TRUE;
                                } else if (TextUtils.equals(mode.value, "DEFAULT")) {
                                    enable = Boolean.FALSE;
                                } else {
                                    enable = null; /* not possible here */
                                }
                            } else {
                                enable = null; /* not possible here */
                            }
                            if (enable != null) {
                                if (enable == Boolean.TRUE) {
                                    /* for CPA execution */
                                    if (cpaReq != null) {
                                        // check tethering
                                        final Boolean hasTethering = customization.checkTetheringGuard();
                                        if ((hasTethering == null) || ! hasTethering.booleanValue()) {
                                            final String navName = cpaReq.getValue("PACKAGE");
                                            final String apnItem = cpaReq.getValue("apn");
                                            final String apnUser = cpaReq.getValue("user");
                                            // The fake APN overwrites the request's "apn"
                                            // parameter in place, so the later steps see the fake
                                            // value.
                                            if (fakeCpaApn != null) {
                                                final CpaParam apnParam = cpaReq.findParam("apn");
                                                if (apnParam != null) {
                                                    final String oldApn = apnParam.value;
                                                    Log.d(customization.getLogTag(), "[DEV] fake APN for CPA: " + oldApn + " -> " + fakeCpaApn);
                                                    apnParam.value = fakeCpaApn;
                                                }
                                            } else if (! TextUtils.isEmpty(apnItem) && ! TextUtils.isEmpty(apnUser)) {
                                                // An APN or user id containing this domain suffix is
                                                // rejected. For example, apn "x.au-net.ne.jp" clears
                                                // `cpaReq`, so no provider change happens.
                                                if (apnItem.contains(".au-net.ne.jp") || apnUser.contains(".au-net.ne.jp")) {
                                                    msg.append("illigal apn / user id for ").append(cpaReq);
                                                    changingCfg = true;
                                                    cpaReq = null;
                                                }
                                            } else {
                                                msg.append("no apn / user id for ").append(cpaReq);
                                                changingCfg = true;
                                                cpaReq = null;
                                            }
                                            // A rejected request still answers the requesting
                                            // package, through a connectivity broadcast with code
                                            // -1.
                                            if (cpaReq == null) {
                                                /* not to proceed with CPA */
                                                lastError = customization.sendConnectivityBroadcast(navName, -1, msg);
                                            }
                                        }
                                    }
                                    if (cpaReq != null) {
                                        // Builds the provider lookup keys from the two lists of
                                        // the SIM query reply; an empty result means no usable
                                        // SIM, and the request is dropped unless a fake APN is
                                        // set.
                                        keys = customization.buildApnKeys(RqojSimStateQuery.getFirstList(result),
                                                RqojSimStateQuery.getSecondList(result));
                                        if ((keys == null) || (keys.size() <= 0)) {
                                            if (fakeCpaApn != null) {
                                                // skip SIM state check
                                                if (keys == null) {
                                                    keys = new LinkedList<>();
                                                }
                                                // With a fake APN, this placeholder key keeps the
                                                // list non-empty so the turning-on path still runs
                                                // without SIM data.
                                                keys.add("00000");
                                            } else {
                                                msg.append("no SIM for ").append(cpaReq);
                                                changingCfg = true;
                                                cpaReq = null;
                                                keys = null;
                                            }
                                        }
                                    } else {
                                        keys = null;
                                    }
                                } else {
                                    /* for INTERNET execution */
                                    lastError = customization.notifyHost();
                                    if ((customization.cpaList != null) && (customization.cpaList.size() > 0)) {
                                        keys = null;
                                    } else {
                                        msg.append("ignore ").append(cpaReq);
                                        changingCfg = true;
                                        cpaReq = null;
                                        keys = null;
                                    }
                                }
                            }  else {
                                /* unsupported mode */
                                final String navName = cpaReq.getValue("PACKAGE");
                                lastError = customization.sendConnectivityBroadcast(navName, -1, msg);
                                msg.append("unsupport ").append(cpaReq);
                                changingCfg = true;
                                cpaReq = null;
                                keys = null;
                            }
                        }
                    } else {
                        msg.append("incorrect response:").append(realRequest);
                        changingCfg = true;
                        cpaReq = null;
                        lastError = null;
                    }
                } else if (realRequest instanceof RqojServiceStateQuery) {
                    // service state query result
                    final ServiceRequest._ServiceComponent.Request svcReq = ((RqojServiceStateQuery) realRequest).request;
                    Throwable stateError;
                    if (svcReq != null) {
                        LinkedList<SimStateSnapshot> sims = null;
                        try {
                            // A failed cast is not fatal; the error is kept in `inspectError`,
                            // becomes this branch's error and forces logging.
                            sims = (LinkedList<SimStateSnapshot>) result.getResult();
                        } catch (Throwable t) {
                            inspectError = t;
                            changingCfg = true;
                        }
                        if (svcReq instanceof RqojApnConnectionStatus) {
                            msg.append("apn ").append(cmd);
                            String connectState = null;
                            String apnName = null;
                            String apnType = null;
                            Long apnTime = null;
                            if (svcReq.data != null) {
                                connectState = svcReq.data.getString("state");
                                apnName = svcReq.data.getString("apn");
                                apnType = svcReq.data.getString("apnType");
                                if (svcReq.data.containsKey("time")) {
                                    apnTime = svcReq.data.getLong("time");
                                }
                            }
                            msg.append(' ');
                            boolean matchAPN = false;
                            // An empty APN type always counts as a match; otherwise it matches if
                            // it contains default, hipri, dun or "*". For example, "default,supl"
                            // matches, but "mms" alone does not, and then the event is not logged.
                            if (! TextUtils.isEmpty(apnType)) {
                                final boolean apn0 = apnType.contains("default");
                                final boolean apn1 = apnType.contains("hipri");
                                final boolean apn2 = apnType.contains("dun");
                                final boolean apn3 = apnType.contains("*");
                                customization.appendBoolFlag(msg, apn0);
                                customization.appendBoolFlag(msg, apn1);
                                customization.appendBoolFlag(msg, apn2);
                                customization.appendBoolFlag(msg, apn3);
                                if (apn0 || apn1 || apn2 || apn3) {
                                    matchAPN = true;
                                }
                            } else {
                                matchAPN = true;
                            }
                            // When the event carries no state, the state of the mobile network
                            // from `ConnectivityManager` is used and marked with "cm"; a failure
                            // there replaces the cast error.
                            if (connectState == null) {
                                // fall back to the mobile network state
                                try {
                                    final Object o = customization.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                                    if (o != null) {
                                        final NetworkInfo info = ((ConnectivityManager)o).getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                                        if ((info != null) && (info.getState() != null)) {
                                            connectState = info.getState().name();
                                            msg.append("cm");
                                        }
                                    }
                                    stateError = inspectError;
                                } catch (Throwable t) {
                                    stateError = t;
                                }
                            } else {
                                stateError = inspectError;
                            }
                            if (matchAPN) {
                                /* here on internet / CPA connection established / disconnected */
                                Integer errorCode = null;
                                // Only the first snapshot is read, and only when its `simMode` is
                                // 2. If `rssi` is 0, its `errorCode` is taken, and `signalLevel`
                                // is used when no code was found. For example, `simMode` 2, `rssi`
                                // 5 and `signalLevel` 3 gives errorCode 3.
                                if ((sims != null) && (sims.size() > 0)) {
                                    final SimStateSnapshot sim = sims.get(0);
                                    if ((sim != null) && (sim.simMode != null) && (sim.simMode.intValue() == 2)) {
                                        if ((sim.rssi != null) && (sim.rssi.intValue() == 0)) {
                                            errorCode = sim.errorCode;
                                        }
                                        if (errorCode == null) {
                                            errorCode = sim.signalLevel;
                                        }
                                    }
                                }
                                // Logged as "[state+code]", for example "[CONNECTED+3]"; the
                                // bracket is left out only when both are null.
                                if ((connectState != null) || (errorCode != null)) {
                                    msg.append('[').append(connectState);
                                    if (errorCode != null) {
                                        msg.append('+').append(errorCode);
                                    }
                                    msg.append(']');
                                }
                                // The boolean tells `updateStateFromCpa` whether a SIM error or
                                // signal code was found; its error replaces any earlier one for
                                // this branch.
                                stateError = customization.updateStateFromCpa(result, (errorCode != null), apnName, connectState, apnTime, msg);
                                if (apnTime != null) {
                                    // The age is `elapsedRealtime()` minus the event time; for
                                    // example, 50000 minus 48500 is logged as "1500ms ago". The
                                    // figure only means something if the event time uses the same
                                    // clock.
                                    msg.append(' ').append(SystemClock.elapsedRealtime() - apnTime.longValue()).append("ms ago");
                                }
                                changingCfg |= customization.stateChanged;
                            } else {
                                // Events for other APN types are dropped silently by clearing the
                                // message.
                                msg = null;
                            }
                        } else {
                            msg.append("incorrect response:").append(realRequest);
                            changingCfg = true;
                            stateError = inspectError;
                        }
                    } else {
                        msg.append("incorrect response:").append(realRequest);
                        changingCfg = true;
                        stateError = null;
                    }
                    // The service state path never builds a CPA request, so the telephony step
                    // below is skipped.
                    keys = null;
                    lastError = stateError;
                    cpaReq = null;
                } else {
                    /* awkward, not possible, just ignore */
                    msg.append("illegal response:").append(realRequest);
                    keys = null;
                    lastError = null;
                    changingCfg = true;
                    cpaReq = null;
                }
            } else {
                /* not possible in normal cases */
                msg.append("illegal result:").append(result);
                keys = null;
                lastError = null;
                changingCfg = true;
                cpaReq = null;
            }
        }
        // Telephony step: it runs only when one of the branches above left a CPA request and the
        // service has a provider session.
        if (cpaReq != null) {
            ProviderSession ss = null;
            if (svc != null) {
                ss = svc.getProvider();
            }
            if (ss != null) {
                Uri uriTel = null;
                // The carriers content URI is read through reflection; if that fails, the
                // unwrapped error is kept, and a null URI stops the step with ", no uriTel".
                ReflectionHelper rh = new ReflectionHelper(null, null);
                final Class<?> clazz = rh.loadClass("android.provider.Telephony$Carriers");
                if (clazz != null) {
                    try {
                        uriTel = (Uri) ReflectionHelper.getFieldValue(clazz, "CONTENT_URI", (Object) null);
                    } catch (Throwable t) { /* ignore it */
                        lastError = ReflectionHelper.unwrapThrowable(t);
                    }
                }
                if (uriTel != null) {
                    // This session is used for all queries and row updates in this step and is
                    // closed before the batch is sent through the provider session `ss`.
                    final ProviderSession session = new ProviderSession(customization.getContext(), uriTel, Boolean.FALSE);
                    session.setRetryDelays(RetryConfig.RETRY_DELAYS_ALT_MS, RetryConfig.RETRY_DELAYS_MS);
                    // Collects delete or insert operations from `addDeleteOp` and
                    // `applyCpaChanges`; they are sent as one batch only after the session is
                    // closed.
                    final ArrayList ops = new ArrayList<>();
                    CpaRequest newCfg = null;
                    // A one-element array used as an out parameter: `applyCpaChanges` may fill
                    // slot 0 with the column values to write to the chosen row.
                    final ContentValues[] values = new ContentValues[1];
                    StringBuilder logger = null;
                    if (ServiceRequest._ServiceComponent.isVerbose()) {
                        logger = new StringBuilder();
                        logger.append("[DEV] setup-path");
                    }
                    Throwable setupError;
                    // Non-empty keys mean turning CPA on; otherwise the saved APN is restored
                    // (turning off).
                    if ((keys != null) && (keys.size() > 0)) {
                        // turning on
                        if (logger != null) {
                            logger.append(" ON");
                        }
                        final StringBuilder keyLog = new StringBuilder();
                        customization.describeRequest(keyLog, result);
                        keyLog.append(" search*").append(keys.size()).append(':');
                        LinkedList<CpaRequest> searchResult = null;
                        // Each non-empty key is queried, and the rows found are merged into one
                        // list. For example, keys k1 with 3 rows and k2 with none are logged as
                        // "search*2: k1*3 k2".
                        for (final String key : keys) {
                            keyLog.append(' ').append(key);
                            if (! TextUtils.isEmpty(key)) {
                                LinkedList<CpaRequest> got = customization.queryApnRows(session, uriTel, null, key, null);
                                if ((got != null) && (got.size() > 0)) {
                                    keyLog.append('*').append(got.size());
                                    if (searchResult != null) {
                                        searchResult.addAll(got);
                                    } else {
                                        searchResult = got;
                                    }
                                }
                            }
                        }
                        if (ServiceRequest._ServiceComponent.isVerbose() && (customization.columnNames != null)) {
                            // developer version only
                            keyLog.append(", ").append(customization.columnNames.length).append("*col:");
                            for (final String name: customization.columnNames) {
                                if (! TextUtils.isEmpty(name)) {
                                    keyLog.append(" [").append(name).append(']');
                                }
                            }
                        }
                        if (customization.isLoggingEnabled() || ServiceRequest._ServiceComponent.isVerbose()) {
                            Log.d(customization.getLogTag(), keyLog.toString());
                        }
                        // The list is refreshed through `notifyHost` before the saved "origional"
                        // and "replaceBy" entries are read from it; any error from this call is
                        // reported if applying changes raises none.
                        Throwable loadError = customization.notifyHost();
                        final CpaRequest originalCfg = CpaRequest.findRequest(customization.cpaList, "origional");
                        final CpaRequest targetCfg = CpaRequest.findRequest(customization.cpaList, "replaceBy");
                        /* search in existing items */
                        newCfg = customization.chooseApn(originalCfg, targetCfg, searchResult);
                        if (logger != null) {
                            logger.append(" db[");
                            if ((originalCfg != null) && (originalCfg.params != null)) {
                                logger.append(originalCfg.params.size());
                            }
                            logger.append(',');
                            if ((targetCfg != null) && (targetCfg.params != null)) {
                                logger.append(targetCfg.params.size());
                            }
                            logger.append(']');
                            customization.appendBoolFlag(logger, newCfg != null);
                        }
                        if (newCfg == null) {
                            /* search in default items */
                            final LinkedList<CpaRequest> defaults = customization.queryApnRows(session, uriTel, null, null, "CPA");
                            newCfg = customization.chooseApn(originalCfg, targetCfg, defaults);
                            if (logger != null) {
                                customization.appendBoolFlag(logger, newCfg != null);
                            }
                        }
                        CpaRequest oldCfg = null;
                        // The first row of the unfiltered query is treated as the current
                        // configuration (`oldCfg`), which `applyCpaChanges` receives along with
                        // the new one.
                        final LinkedList<CpaRequest> items = customization.queryApnRows(session, uriTel, null, null, null);
                        if ((items != null) && (items.size() > 0)) {
                            oldCfg = items.get(0);
                            if (newCfg == null) {
                                newCfg = oldCfg;
                            }
                            if (logger != null) {
                                logger.append(" cfg");
                                customization.appendBoolFlag(logger, oldCfg != null);
                                logger.append('/').append(items.size());
                            }
                        } else if (logger != null) {
                            logger.append(" cfg");
                            if (fakeCpaApn != null) {
                                logger.append('[').append(fakeCpaApn).append(']');
                            } else {
                                logger.append('-');
                            }
                        }
                        // The timer is issued with false before changes are applied and with true
                        // afterwards.
                        customization.issueTimer(result, false);
                        if ((newCfg != null) || (fakeCpaApn != null)) {
                            Throwable applyError = customization.applyCpaChanges(result, ops, newCfg, oldCfg, originalCfg, targetCfg, cpaReq, values, logger);
                            if (applyError == null) {
                                applyError = loadError;
                            }
                            customization.issueTimer(result, true);
                            final Boolean isAirOn = MobileDataUtils.getAirplaneMode(customization.getContext());
                            if (logger != null) {
                                logger.append(" air");
                                customization.appendBoolFlag(logger, isAirOn);
                            }
                            // When airplane mode is on, the requesting package is sent a
                            // connectivity broadcast with code -2 after the changes are applied.
                            if ((isAirOn != null) && isAirOn.booleanValue()) {
                                final String packageName = cpaReq.getValue("PACKAGE");
                                if ((logger != null) && (packageName != null)) {
                                    logger.append('[').append(packageName).append(']');
                                }
                                customization.sendConnectivityBroadcast(packageName, -2, msg);
                            }
                            loadError = applyError;
                        } else {
                            // no match found, deleting it
                            customization.addDeleteOp(ops);
                            if (msg != null) {
                                if (originalCfg != null) {
                                    msg.append("clear");
                                } else {
                                    msg.append("no");
                                }
                                msg.append(" APN ").append(cmd).append(" for ");
                                changingCfg = true;
                            }
                        }
                        setupError = loadError;
                    } else {
                        // turning off
                        if (logger != null) {
                            logger.append(" OFF");
                        }
                        final CpaRequest originalCfg = CpaRequest.findRequest(customization.cpaList, "origional");
                        final CpaRequest targetCfg = CpaRequest.findRequest(customization.cpaList, "replaceBy");
                        // The "_id" parameter of the saved "replaceBy" entry names the row that
                        // was set up earlier, and restoring looks it up first.
                        final CpaParam pid = (targetCfg != null) ? targetCfg.findParam("_id") : null;
                        if (logger != null) {
                            logger.append(" db[");
                            if ((originalCfg != null) && (originalCfg.params != null)) {
                                logger.append(originalCfg.params.size());
                            }
                            logger.append(',');
                            if ((targetCfg != null) && (targetCfg.params != null)) {
                                logger.append(targetCfg.params.size());
                            }
                            logger.append("] id");
                            customization.appendBoolFlag(logger, pid != null);
                        }
                        LinkedList<CpaRequest> items = null;
                        // The restore row is looked up first by that saved id, then among the rows
                        // marked "CPA"; the letters 'r' and 'd' in the log show which lookups ran.
                        if ((pid != null) && ! TextUtils.isEmpty(pid.value)) {
                            /* find what user-definition saved */
                            items = customization.queryApnRows(session, uriTel, pid.value, null, null);
                            if (logger != null) {
                                logger.append('r');
                            }
                        }
                        if ((items == null) || (items.size() <= 0)) {
                            /* restore what I have touched or made */
                            items = customization.queryApnRows(session, uriTel, null, null, "CPA");
                            if (logger != null) {
                                logger.append('d');
                            }
                        }
                        if ((items != null) && (items.size() > 0)) {
                            newCfg = items.get(0);
                            if (logger != null) {
                                logger.append(" cpa");
                                customization.appendBoolFlag(logger, newCfg != null);
                            }
                        } else if (logger != null) {
                            logger.append(" cpa-");
                        }
                        CpaRequest oldCfg = null;
                        items = customization.queryApnRows(session, uriTel, null, null, null);
                        if ((items != null) && (items.size() > 0)) {
                            oldCfg = items.get(0);
                            // When no restore row was found, the current row is reused only if its
                            // "_id" equals the saved id.
                            if ((newCfg == null) && (pid != null) && (oldCfg != null)) {
                                // what have been defined
                                final CpaParam oid = oldCfg.findParam("_id");
                                if ((oid != null) && TextUtils.equals(pid.value, oid.value)) {
                                    if (logger != null) {
                                        customization.appendBoolFlag(logger, oldCfg != null);
                                    }
                                    newCfg = oldCfg;
                                }
                            }
                            if (logger != null) {
                                logger.append(" cfg");
                                customization.appendBoolFlag(logger, oldCfg != null);
                            }
                        }
                        if (newCfg != null) {
                            // The turning-off path passes no CPA request to `applyCpaChanges`; its
                            // error, or else the earlier `lastError`, becomes the result.
                            setupError = customization.applyCpaChanges(result, ops, newCfg, oldCfg, originalCfg, targetCfg, null, values, logger);
                            if (setupError == null) {
                                setupError = lastError;
                            }
                        } else {
                            // With no row to restore, a delete operation is queued instead.
                            customization.addDeleteOp(ops);
                            setupError = lastError;
                        }
                        // The turning-off path issues the timer with false only once, after its
                        // changes.
                        customization.issueTimer(result, false);
                    }
                    // Only when `applyCpaChanges` produced column values is a row updated. The
                    // "_id" value is taken out of the values and passed as the row id, so it is
                    // not written as a column.
                    if (values[0] != null) {
                        if (logger != null) {
                            logger.append(" => ");
                        }
                        String rowID = null;
                        if (values[0].containsKey("_id")) {
                            rowID = values[0].getAsString("_id");
                            values[0].remove("_id");
                            if (logger != null) {
                                customization.appendBoolFlag(logger, rowID != null);
                            }
                        } else if (logger != null) {
                            logger.append('-');
                        }
                        customization.updateApnRow(result, session, uriTel, newCfg, values[0], rowID, logger);
                        // The connection state is refreshed when none is cached, and then
                        // `changeState` runs; its error is used only if nothing failed earlier.
                        if (customization.connectionStatus == null) {
                            customization.refreshConnectState(null);
                        }
                        // update all updated items
                        final Throwable stateError = customization.changeState(result, null, 0, null, null);
                        if (setupError == null) {
                            setupError = stateError;
                        }
                    } else {
                        // APN unchanged
                        if (msg != null) {
                            // No column values means the APN row was left unchanged; the request
                            // is then logged as "silent for" plus the request.
                            msg.append("silent for ");
                        }
                    }
                    if (session != null) {
                        session.close();
                    }
                    if (logger != null) {
                        Log.d(customization.getLogTag(), logger.toString());
                    }
                    // The batch is sent through the service's provider session, and a failure
                    // becomes the step's error. After any batch, `cpaList` is null, so the checks
                    // for a non-empty `cpaList` above fail until it is set again.
                    if (ops.size() > 0) {
                        try {
                            ss.applyBatch2(ops);
                        } catch (Throwable t) {
                            setupError = t;
                        }
                        /* CPA-list will be out of date if save to DB */
                        customization.cpaList = null;
                    }
                    // The step's error replaces the earlier one, so the final log shows the
                    // outcome of the provider work.
                    lastError = setupError;
                    if (msg != null) {
                        msg.append(cpaReq);
                    }
                } else if (msg != null) {
                    msg.append(cpaReq);
                    msg.append(", no uriTel");
                    changingCfg = true;
                }
            } else if (msg != null) {
                msg.append(cpaReq);
                msg.append(", no ss");
                changingCfg = true;
            }
        }
        // The message is logged only when it was not cleared and either an error occurred or a
        // branch asked for logging; a deferred request therefore logs nothing.
        if ((msg != null) && ((lastError != null) || changingCfg)) {
            customization.logDebug(result, msg.toString(), lastError);
        }
        return null;
    }
    
}
