/*
 * Keeps the BooleanStatus monitor's enabled flag in step with the PCO value and the modem call
 * state. PCO and modem status updates both run applyPco. It sets the flag to false for any PCO
 * value other than "PCO5"; for "PCO5" it sets whether any modem flag is true. The monitor is only
 * updated when it differs or is not yet valid. BooleanStatus updates run handleReload, which makes
 * sure the modem status monitor exists. Each branch logs its tag and, when positive, its duration.
 */
package com.htc.telecomm.pco2;

import android.text.TextUtils;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.ServiceLink;
import com.htc.apputil2.cmd.RequestInfo;
import com.htc.apputil2.cmd.ServiceBase;
import com.htc.telecomm.status.BooleanStatus;
import com.htc.telecomm.status.ModemStatus;
import com.htc.telecomm.status.StringPairStatus;

public class PcoCallStateHandler extends ServiceBase {
    private static Class[] noClasses = new Class[0];
    /**
     * Monitored class list; getOptionalClasses returns an empty list instead when monitor is
     * false.
     */
    private static Class[] pcoClasses = {BooleanStatus.class};

    @Override
    public String describe() {
        return "TcScPcoCall";
    }

    @Override
    public Class[] getOptionalClasses(boolean monitor) {
        return monitor ? null: noClasses;
    }

    @Override
    public Class[] getMonitorClasses() {
        return pcoClasses;
    }

    @Override
    public void onResult(Object result, Object request) {
        super.onResult(result, request);
        // Makes sure the PCO status monitor exists after each result.
        getOrCreateMonitor(StringPairStatus.class, null);
    }

    @Override
    public ServiceLink createScheduler() {
        TelecommClient owner = (TelecommClient) getOwner();
        return owner != null? owner.getAlternateDispatcher(): null;
    }

    @Override
    public boolean handleRequest(ApiCall request, RequestInfo info) {
        return true;
    }

    @Override
    public boolean postProcess(ApiCall request, RequestInfo info) {
        long elapsed = 0;
        if(request instanceof StringPairStatus)
            elapsed = enqueue(request, info);
        else if(request instanceof ModemStatus)
            elapsed = applyMonitor(request, info);
        else if(request instanceof BooleanStatus)
            elapsed = handleReload(request, info);
        if(elapsed > 0) {
            info.logBuffer.append(" takes ");
            info.logBuffer.append(elapsed);
            info.logBuffer.append("ms");
        }
        return false;
    }

    /**
     * Nothing is written while the PCO status is not valid; a null validity logs " reload" and a
     * false one logs nothing.
     */
    private void applyPco(ApiCall request, boolean modem, RequestInfo info) {
        StringPairStatus pcoType = (StringPairStatus) getOrCreateMonitor(StringPairStatus.class, request);
        Boolean pcoFlag = pcoType.isValid();

        Boolean newFlag = null;
        if(sameBoolean(pcoFlag, Boolean.TRUE)) {
            if(TextUtils.equals(pcoType.toValue, "PCO5")) {
                Boolean callFlag;
                ModemStatus modemInfo = (ModemStatus) getOrCreateMonitor(ModemStatus.class, request);
                callFlag = modemInfo.isValid();
                if(sameBoolean(callFlag, Boolean.TRUE)) {
                    // active ends true when activeFlag, readyFlag or any non-null entry of the
                    // three flag lists is true; each later check runs only while active is still
                    // false. Example: activeFlag null, readyFlag false and enabledFlags {null,
                    // true} give true.
                    boolean active = modemInfo.activeFlag != null? modemInfo.activeFlag: false;
                    if(!active && modemInfo.readyFlag != null)
                        active = modemInfo.readyFlag;
                    if(!active && modemInfo.enabledFlags != null)
                        for(Boolean b: modemInfo.enabledFlags)
                            if(!active && b != null)
                                active = b.booleanValue();
                    if(!active && modemInfo.pendingFlags != null)
                        for(Boolean b: modemInfo.pendingFlags)
                            if(!active && b != null)
                                active = b.booleanValue();
                    if(!active && modemInfo.readyFlags != null)
                        for(Boolean b: modemInfo.readyFlags)
                            if(!active && b != null)
                                active = b.booleanValue();
                    newFlag = Boolean.valueOf(active);
                } else if(callFlag == null) {
                    info.logBuffer.append(" (init call)");
                } else {
                    info.logBuffer.append(" (wait call)");
                }
            } else {
                newFlag = Boolean.FALSE;
                info.logBuffer.append(" don't care (");
                info.logBuffer.append(pcoType.toValue);
                info.logBuffer.append(')');
            }
            if(newFlag != null) {
                BooleanStatus monitor = (BooleanStatus) findMonitor(BooleanStatus.class);
                // The monitor is written only when it is not valid, holds a different enabled
                // value, or has a non-null pending value, which avoids redundant updates.
                if(!sameBoolean(monitor.isValid(), Boolean.TRUE)
                || !sameBoolean(monitor.enabled, newFlag)
                || !sameBoolean(monitor.pending, null)) {
                    monitor.enabled = newFlag;
                    updateMonitor(BooleanStatus.class, true, request);
                }
            }
        } else if(pcoFlag == null) {
            info.logBuffer.append(" reload");
        }
    }

    private long enqueue(ApiCall request, RequestInfo info) {
        long start = getElapsed();
        info.logBuffer.append("pco");
        applyPco(request, false, info);
        return start != 0? getElapsed() - start: 0;
    }

    private long applyMonitor(ApiCall request, RequestInfo info) {
        long start = getElapsed();
        info.logBuffer.append("call");
        applyPco(request, true, info);
        return start != 0? getElapsed() - start: 0;
    }

    private long handleReload(ApiCall request, RequestInfo info) {
        long start = getElapsed();
        info.logBuffer.append("reload");
        BooleanStatus monitor = (BooleanStatus) findMonitor(BooleanStatus.class);
        // Only while the flag monitor's validity is null does this ensure the modem status monitor
        // exists, logging "init call" when that monitor has no validity yet either.
        if(monitor.isValid() == null) {
            ModemStatus callInfo = (ModemStatus) getOrCreateMonitor(ModemStatus.class, request);
            if(callInfo.isValid() == null)
                info.logBuffer.append(" (init call)");
        }
        return start != 0? getElapsed() - start: 0;
    }
}
