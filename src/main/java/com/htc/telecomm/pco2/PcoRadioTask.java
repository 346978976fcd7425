/*
 * Decides whether the radio is forced on, forced off or released, and re-evaluates on every status
 * object or parcel that reaches postProcess. postProcess routes each type to a handler, which tags
 * the callback's log, runs updateRadioState and returns the time taken. updateRadioState walks a
 * priority chain: an enabled net request forces the radio on, and otherwise the PCO, call, SIM,
 * POA and boot monitors decide. The choice is applied through radioControl, a ReportTask for
 * PCO_RADIO_CONTROL whose stored value is "0" after forcing off and "1" after forcing on. A
 * broadcast goes out only when that value calls for a change. netRequested and radioControl
 * persist between calls, and onResult must have created the BooleanStatus monitor before any
 * evaluation.
 */
package com.htc.telecomm.pco2;

import android.content.Intent;
import android.text.TextUtils;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.IntentForwarder;
import com.htc.apputil2.ServiceLink;
import com.htc.apputil2.SystemProperty;
import com.htc.apputil2.cmd.RequestInfo;
import com.htc.apputil2.cmd.ServiceBase;
import com.htc.telecomm.HtcDefinition;
import com.htc.telecomm.parcel.NetRequestParcel;
import com.htc.telecomm.parcel.RecheckParcel;
import com.htc.telecomm.parcel.ReinitParcel;
import com.htc.telecomm.parcel.SimChangeParcel;
import com.htc.telecomm.parcel.SimFollowUpParcel;
import com.htc.telecomm.pco.PcoRecord;
import com.htc.telecomm.status.BooleanStatus;
import com.htc.telecomm.status.BootStatus;
import com.htc.telecomm.status.PoaStatus;
import com.htc.telecomm.status.StringPairStatus;
import com.htc.telecomm.status.TripleStringStatus;

/**
 * Controls the PCO radio state from boot, PCO, POA, SIM and call status.
 */
public class PcoRadioTask extends ServiceBase
{
    /**
     * The parcel types this task takes. getOptionalClasses offers them only when not restoring.
     */
    private static Class[] supportedTypes =new Class<?>[]{
        ReinitParcel.class,
        NetRequestParcel.class,
        RecheckParcel.class,
        SimChangeParcel.class,
        };

    /**
     * Created lazily by the first pass that applies a decision, by a re-init or by a SIM change.
     * Its currentVersion is the stored control value consulted before each broadcast.
     */
    private ReportTask radioControl;
    /**
     * Null until the first NetRequestParcel, then holds that parcel's last enabled flag.
     */
    private Boolean netRequested;
    
    @Override
    public String describe() {
        return "TcScPcoRf";
    }
    @Override
    public Class[] getOptionalClasses(boolean restore)
        {
        return (restore ? null : supportedTypes);
        }

    /**
     * After the base handling it ensures the PCO and call monitors exist. updateRadioState fetches
     * the call monitor with findMonitor and dereferences it directly, so this must run first.
     */
    @Override
    public void onResult(Object result, Object options)
    {
        super.onResult(result, options);
        getOrCreateMonitor(StringPairStatus.class, null);
        getOrCreateMonitor(BooleanStatus.class, null);
    }

    @Override
    public ServiceLink createScheduler()
        {
        TelecommClient client=(TelecommClient)getOwner();
        // Uses the owning TelecommClient's alternate dispatcher, or no scheduler when there is no
        // owner.
        return (client==null) ? null : client.getAlternateDispatcher();
        }

    @Override
    public boolean handleRequest(ApiCall request, RequestInfo callback)
    {
        return true;
    }

    /**
     * Routes by type in a fixed order: BootStatus to enqueue, StringPairStatus (PCO) to
     * applyMonitor, TripleStringStatus (POA progress) to handlePoa, PoaStatus (SIM) to handleSim,
     * and BooleanStatus (call) to handleCall, then the parcels. An unmatched type leaves timestamp
     * at 0, so nothing is appended.
     */
    @Override
    public boolean postProcess(ApiCall request, RequestInfo callback)
        {
        long timestamp=0;
        if (request instanceof BootStatus)
            timestamp=enqueue(request, callback);
        else if (request instanceof StringPairStatus)
            timestamp=applyMonitor(request, callback);
        else if (request instanceof TripleStringStatus)
            timestamp=handlePoa(request, callback);
        else if (request instanceof PoaStatus)
            timestamp=handleSim(request, callback);
        else if (request instanceof BooleanStatus)
            timestamp=handleCall(request, callback);
        else if (request instanceof ReinitParcel)
            timestamp=handleReinit(request, callback);
        else if (request instanceof NetRequestParcel)
            timestamp=handleNetRequest((NetRequestParcel)request, callback);
        else if (request instanceof RecheckParcel)
            timestamp=handleRecheck(request, callback);
        else if (request instanceof SimChangeParcel)
            timestamp=handleSimChanged(request, callback);
        if (timestamp>0)
            {
            callback.logBuffer.append(" takes ").append(timestamp).append("ms");
            }
        return false;
        }

    /**
     * enableRadio null with reportVersion false means no action. TRUE forces on and FALSE forces
     * off. reportVersion true releases control, turning the radio on if needed and clearing the
     * stored value. monitor is true only for SIM-status passes, which may clear callback.enabled
     * while data is still loading.
     */
    private void updateRadioState(ApiCall request, boolean monitor, RequestInfo callback)
    {
        Boolean enableRadio=null;
        boolean reportVersion=false;
        // An enabled net request overrides every status and forces the radio on, storing "1".
        if ((netRequested!=null) && netRequested)
            {
            enableRadio=Boolean.TRUE;
            }
        else
            {
            StringPairStatus pco=(StringPairStatus) getOrCreateMonitor(StringPairStatus.class, request);
            // isValid is tri-state. null means not loaded yet and only logs " reload", while false
            // takes no action and logs nothing.
            Boolean pcoEnabled=pco.isValid();
            if (sameBoolean(pcoEnabled, Boolean.TRUE))
                {
                // Only "PCO5" goes through the detailed checks. Any other valid PCO value releases
                // the radio and logs that value.
                if (TextUtils.equals(pco.toValue, "PCO5"))
                    {
                    PoaStatus status=(PoaStatus) getOrCreateMonitor(PoaStatus.class, request);
                    Boolean vsimEnabled=status.isValid();
                    BooleanStatus callstatus=(BooleanStatus) findMonitor(BooleanStatus.class);
                    Boolean callEnabled=callstatus.isValid();
                    // An active or pending call releases the radio ahead of any SIM or POA state.
                    if (sameBoolean(callEnabled, Boolean.TRUE)
                            && (sameBoolean(callstatus.enabled, Boolean.TRUE) || sameBoolean(callstatus.pending, Boolean.TRUE)))
                        {
                        reportVersion = true;
                        enableRadio = null;
                        callback.logBuffer.append(" ON radio (call)");
                        }
                    else if (sameBoolean(vsimEnabled, Boolean.TRUE)
                            && (!status.poaSupported || sameBoolean(status.enabled, Boolean.FALSE)))
                        {
                        reportVersion = true;
                        enableRadio = null;
                        if (status.poaSupported)
                            callback.logBuffer.append(" ON radio (no SIM)");
                        else
                            callback.logBuffer.append(" ON radio (sku)");
                        }
                    else
                        {
                        TripleStringStatus poa=(TripleStringStatus) getOrCreateMonitor(TripleStringStatus.class, request);
                        Boolean poaEnabled=poa.isValid();

                        BootStatus boot=(BootStatus) getOrCreateMonitor(BootStatus.class, request);
                        Boolean bootEnabled=boot.isValid();
                        // Boot state is only logged here. The POA progress check below still acts
                        // while boot is unknown or false.
                        if (bootEnabled==null)
                            callback.logBuffer.append(" (init boot)");
                        else
                        if (!bootEnabled)
                            callback.logBuffer.append(" (wait boot)");

                        if (sameBoolean(poaEnabled, Boolean.TRUE))
                            {
                            // POA progress states (mcc "idle" or "checking", or plmn "activating")
                            // force the radio on even before boot completes. The log shows plmn,
                            // or failing that mnc, or failing that mcc.
                            if (TextUtils.equals(poa.mcc, "idle")
                                    || TextUtils.equals(poa.mcc, "checking")
                                    || TextUtils.equals(poa.plmn, "activating"))
                                {
                                reportVersion = false;
                                enableRadio = true;
                                callback.logBuffer.append(" ON radio (POA ");
                                if (TextUtils.isEmpty(poa.plmn))
                                    {
                                    if (TextUtils.isEmpty(poa.mnc))
                                        callback.logBuffer.append(poa.mcc);
                                    else
                                        callback.logBuffer.append(poa.mnc);
                                    }
                                else
                                    callback.logBuffer.append(poa.plmn);
                                callback.logBuffer.append(')');
                                }
                            else if (sameBoolean(bootEnabled, Boolean.TRUE))
                                {
                                // In oobe mode, the listed waiting and UI states keep the radio
                                // forced on, with the same plmn/mnc/mcc log choice.
                                if (boot.oobeMode
                                    && (TextUtils.equals(poa.mcc, "waiting")
                                        || TextUtils.equals(poa.plmn, "UI")
                                        || TextUtils.equals(poa.plmn, "requesting")
                                        || TextUtils.equals(poa.plmn, "checking")
                                        || TextUtils.equals(poa.plmn, "retry-UI")))
                                    {
                                    enableRadio = true;
                                    reportVersion = false;
                                    callback.logBuffer.append(" ON radio oobe (POA ");
                                    if (TextUtils.isEmpty(poa.plmn))
                                        {
                                        if (TextUtils.isEmpty(poa.mnc))
                                            callback.logBuffer.append(poa.mcc);
                                        else
                                            callback.logBuffer.append(poa.mnc);
                                        }
                                    else
                                        callback.logBuffer.append(poa.plmn);
                                    callback.logBuffer.append(')');
                                    }
                                else
                                    {
                                    // Unloaded SIM or call monitors are asked to update. This pass
                                    // still uses the null values, so a null vsimEnabled falls
                                    // through to " (wait SIM)".
                                    if (vsimEnabled==null)
                                        {
                                        updateMonitor(PoaStatus.class, true, request);
                                        callback.logBuffer.append(" (init sim)");
                                        }
                                    if (callEnabled==null)
                                        {
                                        updateMonitor(BooleanStatus.class, true, request);
                                        callback.logBuffer.append(" (init call)");
                                        }

                                    if (sameBoolean(vsimEnabled, Boolean.TRUE))
                                        {
                                        // With the SIM enabled, a POA address forces the radio off
                                        // once the call status is valid. A traditional address
                                        // releases it instead, and neither address means the IMSI
                                        // is still loading, so nothing is applied.
                                        if (sameBoolean(status.enabled, Boolean.TRUE))
                                            {
                                            if (!TextUtils.isEmpty(status.poaAddress))
                                                {
                                                if (sameBoolean(callEnabled, Boolean.TRUE))
                                                    {
                                                    reportVersion = false;
                                                    enableRadio = false;
                                                    callback.logBuffer.append(" OFF radio (POA)");
                                                    }
                                                else
                                                    callback.logBuffer.append(" (wait call)");
                                                }
                                            else if (!TextUtils.isEmpty(status.traditionalAddress))
                                                {
                                                reportVersion = true;
                                                enableRadio = null;
                                                callback.logBuffer.append(" ON radio (SIM)");
                                                }
                                            else
                                                {
                                                callback.logBuffer.append(" (loading imsi)");
                                                // Only a pass triggered by SIM status clears
                                                // callback.enabled while waiting.
                                                if (monitor) //update by SIM status
                                                    {
                                                    callback.enabled = false;
                                                    }
                                                }
                                            }
                                        else
                                            {
                                            callback.logBuffer.append(" (loading SIM)");
                                            if (monitor)
                                                {
                                                callback.enabled = false;
                                                }
                                            }
                                        }
                                    else
                                        {
                                        callback.logBuffer.append(" (wait SIM)");
                                        if (monitor)
                                            {
                                            callback.enabled = false;
                                            }
                                        }
                                    }
                                }
                            }
                        else if (poaEnabled==null)
                            callback.logBuffer.append(" (init POA)");
                        else
                            callback.logBuffer.append(" (wait POA)");
                        }
                    }
                else
                    {
                    reportVersion = true;
                    enableRadio = null;
                    callback.logBuffer.append(" ON radio (");
                    callback.logBuffer.append(pco.toValue);
                    callback.logBuffer.append(')');
                    }
                }
            else if (pcoEnabled==null)
                callback.logBuffer.append(" reload");
            }

        // Nothing is applied for the pure waiting outcomes, where reportVersion is false and
        // enableRadio is null.
        if (reportVersion || (enableRadio!=null))
            {
            if (radioControl==null)
                radioControl=new ReportTask(this, HtcDefinition.PROVIDER_FIELD_STATUS.PCO_RADIO_CONTROL, callback);
            // Forced off: broadcasts and stores "0" unless "0" is already stored. For example,
            // stored "1" logs " send", broadcasts pcoOffRadio and stores "0", and a repeat pass
            // then does nothing.
            if (!reportVersion && (enableRadio==false))
                {
                if (!TextUtils.equals(radioControl.currentVersion(), "0"))
                    {
                    callback.logBuffer.append(" send");
                    callback.enabled=true;
                    sendRadioRequest(false);
                    radioControl.setValue(reportVersion ? null : "0", callback);
                    }
                }
            else
                {
                // On or release with stored "0": broadcast on, then store "1" or clear the value
                // when releasing. With stored "1", only a release clears the value. With any other
                // value (for example unset after a re-init): broadcast on and store "1" unless
                // releasing, which leaves the value as is.
                if (TextUtils.equals(radioControl.currentVersion(), "0"))
                    {
                    callback.logBuffer.append(" force");
                    callback.enabled=true;
                    sendRadioRequest(true);
                    radioControl.setValue(reportVersion ? null : "1", callback);
                    }
                else if (TextUtils.equals(radioControl.currentVersion(), "1"))
                    {
                    if (reportVersion)
                        radioControl.setValue(null, callback);
                    }
                else
                    {
                    callback.logBuffer.append(" send");
                    callback.enabled=true;
                    sendRadioRequest(true);
                    if (!reportVersion)
                        radioControl.setValue("1", callback);
                    }
                }
            }
    }

    private void sendRadioRequest(boolean on)
    {
        // A "prepaid" plan skips the broadcast entirely, though the caller still updates the
        // stored value.
        if (!TextUtils.equals(PcoRecord.getPlanType(), "prepaid")) {
            Intent intent = new Intent("com.htc.intent.action.SERVICE_REQUEST");
            intent.setPackage("com.android.phone");
            intent.putExtra("path", "temporary");
            intent.putExtra("temporary", on ? "pcoOnRadio" : "pcoOffRadio");
            IntentForwarder intentForwarder=null;
            try {
                // If IntentForwarder construction throws, the failure is swallowed and no
                // broadcast is sent.
                intentForwarder=new IntentForwarder(0, intent, 2);
            }
            catch (Throwable thr)
            {
            }
            if (intentForwarder != null) {
                intentForwarder.sendBroadcast(getContext(), null, false);
            }
        }
    }

    /**
     * Handlers return elapsed milliseconds for postProcess to log. A start reading of 0 returns 0,
     * so nothing is logged. For example, readings of 1000 and 1012 return 12, giving " takes
     * 12ms".
     */
    private long enqueue(ApiCall request, RequestInfo callback)
    {
        long timestamp=getElapsed();
        callback.logBuffer.append("boot");
        updateRadioState(request, false, callback);
        if (timestamp!=0) timestamp=getElapsed()-timestamp;
        return timestamp;
    }

    private long applyMonitor(ApiCall request, RequestInfo callback)
    {
        long timestamp=getElapsed();
        callback.logBuffer.append("pco");
        updateRadioState(request, false, callback);
        if (timestamp!=0) timestamp=getElapsed()-timestamp;
        return timestamp;
    }

    private long handlePoa(ApiCall request, RequestInfo callback)
    {
        long timestamp=getElapsed();
        callback.logBuffer.append("poa");
        updateRadioState(request, false, callback);
        if (timestamp!=0) timestamp=getElapsed()-timestamp;
        return timestamp;
    }

    private long handleCall(ApiCall request, RequestInfo callback)
    {
        long timestamp=getElapsed();
        callback.logBuffer.append("call");
        updateRadioState(request, false, callback);
        if (timestamp!=0) timestamp=getElapsed()-timestamp;
        return timestamp;
    }

    /**
     * The only handler passing monitor=true, so only SIM-status passes can clear callback.enabled
     * while data loads.
     */
    private long handleSim(ApiCall request, RequestInfo callback)
    {
        long timestamp=getElapsed();
        callback.logBuffer.append("sim");
        updateRadioState(request, true, callback);
        if (timestamp!=0) timestamp=getElapsed()-timestamp;
        return timestamp;
    }

    /**
     * Clearing a non-empty stored value before re-evaluating makes the next decision act as if
     * nothing was stored. For example, with "1" stored and the radio still forced on, the pass
     * broadcasts on again and stores "1".
     */
    private long handleReinit(ApiCall request, RequestInfo callback)
    {
        long timestamp=getElapsed();
        callback.logBuffer.append(" re-init ");
        if (radioControl==null)
            radioControl=new ReportTask(this, HtcDefinition.PROVIDER_FIELD_STATUS.PCO_RADIO_CONTROL, callback);
        if (!TextUtils.isEmpty(radioControl.currentVersion()))
            radioControl.setValue(null, callback);
        updateRadioState(request, false, callback);

        if (timestamp!=0) timestamp=getElapsed()-timestamp;
        return timestamp;
    }

    private long handleNetRequest(NetRequestParcel request, RequestInfo callback)
        {
        long timestamp=getElapsed();
        callback.logBuffer.append(" net request ");
        callback.logBuffer.append(request.enabled ? "enable" : "disable");
        // Enabling forces the radio on in the pass below. Disabling hands control back to the
        // status chain for this and later passes.
        netRequested=request.enabled;
        updateRadioState(request, false, callback);
        callback.enabled=true;
        if (timestamp!=0) timestamp=getElapsed()-timestamp;
        return timestamp;
        }

    private long handleRecheck(ApiCall request, RequestInfo callback)
        {
        long timestamp=getElapsed();
        callback.logBuffer.append(" re-check ");
        updateRadioState(request, false, callback);
        if (timestamp!=0) timestamp=getElapsed()-timestamp;
        return timestamp;
        }

    /**
     * Acts only when the gsm.sim.change system property reads "true". It logs the stored value,
     * and when that is "0" it submits a SimFollowUpParcel named after the request. It does not
     * re-evaluate the radio state itself.
     */
    private long handleSimChanged(ApiCall request, RequestInfo callback)
        {
        long timestamp=getElapsed();
        SystemProperty sysprop=new SystemProperty();
        String value=sysprop.getProperty("gsm.sim.change");
        if (TextUtils.equals(value, "true"))
            {
            callback.logBuffer.append(" SIM changed ");
            if (radioControl==null)
                radioControl=new ReportTask(this, HtcDefinition.PROVIDER_FIELD_STATUS.PCO_RADIO_CONTROL, callback);
            String version=radioControl.currentVersion();
            callback.logBuffer.append(version);
            if (TextUtils.equals(version, "0"))
                submit(new SimFollowUpParcel(request.getName()));

            callback.enabled=true;
            }
        if (timestamp!=0) timestamp=getElapsed()-timestamp;
        return timestamp;
        }
    }
