/*
 * Runs one background work item for an LteCallService owner, deciding an SRLTE state value and
 * writing it back through the owner's service component settings. execute branches on the
 * inherited request object: boot and on/off requests apply the call setting to two components,
 * while call and foreground-app requests compute a new value from the current state. The current
 * state comes from the stored setting on the first run and from the owner's cached lastChange and
 * lastDate afterwards, and every write refreshes that cache. A log line is built throughout and
 * emitted only on error or when verbose. onFinished resumes and then detaches the owner.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ProviderStore;
import com.htc.apputil.ServiceRequest;
import com.htc.apputil.WorkRequest;
import com.htc.mobiledata.DataSettingKey;
import com.htc.mobiledata.MobileDataFeatures;
import com.htc.mobiledata.dialog.SrLteDialog;

import java.util.Date;

class StateLogTask extends WorkRequest {
    StateLogTask(LteCallService service) {
        super();
        owner = service;
    }

    @Override
    public Object execute(WorkRequest request) {
        final MdServiceComponent err = owner.getService();
        final StringBuilder msg = new StringBuilder();
        // Verbose is later forced on for unidentified packages and for every write, so those cases
        // are logged even when logging is off.
        boolean verbose = owner.isLoggingEnabled() || ServiceRequest._ServiceComponent.isVerbose();

        // Falls back to 0 when the owner has no service component; the value is only appended to
        // the log.
        int hostNotify = err != null ? err.notifyHost() : 0;

        // null: not decided yet, false: feature off, true: apply the new setting
        Boolean enabled = null;
        long setting = 0L;
        boolean doChange = false;
        Throwable t = null;

        // Boot and on/off requests set enabled to the feature flag, so an unsupported device skips
        // the state read below; call and foreground requests leave enabled null.
        if (result instanceof ServiceRequest._ServiceComponent.BootUpRequest || result instanceof RqojSrLteOnOff) {
            if (result instanceof ServiceRequest._ServiceComponent.BootUpRequest)
                msg.append("boot ");
            else
                msg.append("rework ");
            msg.append(hostNotify);
            boolean supported = MobileDataFeatures.isSrlteSupported();
            msg.append(supported ? " on" : " off");

            Integer mode = null;
            if (result instanceof RqojSrLteOnOff) {
                mode = ((RqojSrLteOnOff) result).mode;
                msg.append(" for ").append(mode);
            }

            // Both component classes are configured; t keeps the first failure, so an error from
            // the second call is recorded only when the first succeeded.
            t = owner.applyCallSetting(mode, supported, SRLteDialogService.class, msg);
            if (false)
                t = null;
            Throwable afgt = owner.applyCallSetting(mode, supported, SRLteDialogService.ForegroundAPInfoBroadcastReceiver.class, msg);
            if (t == null)
                t = afgt;
            enabled = supported;
        }
        else if (result instanceof RqojSrLteCall)
            msg.append("call ").append(hostNotify);
        else if (result instanceof RqojForegroundApInfo)
            msg.append("fg ").append(hostNotify);

        ProviderStore ds = null;
        StatusResult st = null;
        // read current state
        if ((enabled == null || enabled) && err != null) {
            st = err.getSetting(DataSettingKey.SRLTE_STATE, owner.getLogTag());
            ds = st.error == null ? st.createStatus() : null;
            // A read error is kept only if nothing failed earlier, and clearing ds and st skips
            // all of the state logic below.
            if (st.error != null) {
                if (t == null)
                    t = st.error;
                ds = null;
                st = null;
            }
        }

        if (ds != null) {
            Long state;
            Date time;
            // lastDate is set only after a write, so the stored state is read until the first
            // change and the cached values are used from then on.
            if (owner.lastDate == null) {
                st.evaluate(ds, msg, "state");
                state = st.code;
                time = st.timestamp;

                if (st.error != null)
                    t = st.error;
            }
            else {
                state = owner.lastChange;
                time = owner.lastDate;
            }

            if (result instanceof RqojSrLteCall) {
                boolean tx = ((RqojSrLteCall) result).enabled;
                msg.append(" on");
                LteCallService.appendFlag(msg, Boolean.valueOf(tx));

                // Enabling moves the state to 1 only from null or 0; a non-zero state leaves
                // enabled null, so nothing is written. Disabling always requests 0.
                if (tx) {
                    if (state == null || state.longValue() == 0L) {
                        setting = 1L;
                        enabled = Boolean.TRUE;
                    }
                } else {
                    setting = 0L;
                    enabled = Boolean.TRUE;
                }
            }
            else if (result instanceof RqojForegroundApInfo && state != null) {
                // Only states 1 and 2 consult the foreground package; any other state yields 0
                // with enabled left null, so nothing is written.
                switch (state.intValue()) {
                    case 1:
                    case 2:
                        Boolean show = null;
                        try {
                            show = owner.isSystemApp(((RqojForegroundApInfo) result).packageName);
                        } catch (Throwable ex) {
                            t = ex;
                        }
                        if (show != null) {
                            msg.append(" show");
                            LteCallService.appendFlag(msg, show);
                            // check wifi
                            if (show) {
                                Boolean wifi = null;
                                try {
                                    wifi = owner.getHostService();
                                } catch (Throwable ex) {
                                    t = ex;
                                }
                                msg.append(" wif");
                                LteCallService.appendFlag(msg, wifi);
                                // A false result from getHostService gives 3, which shows the
                                // dialog when written; true or null, including a failed lookup,
                                // gives 2.
                                setting = wifi != null && !wifi.booleanValue() ? 3L : 2L;
                            }
                            else {
                                setting = 1L;
                            }
                            enabled = Boolean.TRUE;
                        }
                        else {
                            // Without a system-app answer enabled stays null, so this 0 is never
                            // written; forcing verbose makes sure the package still gets logged.
                            msg.append(" unidentified");
                            if (((RqojForegroundApInfo) result).packageName != null)
                                msg.append('[').append(((RqojForegroundApInfo) result).packageName).append(']');
                            // force logging
                            verbose = true;
                            setting = 0L;
                        }
                        break;

                    default:
                        setting = 0L;
                        break;
                }
            }
            else {
                setting = 0L;
            }

            // Example: a boot request with supported true and stored state 2 keeps setting 0,
            // which differs from 2, so 0 is written; with stored state 0 nothing changes.
            if (enabled != null && enabled) {
                if (state == null ? setting != 0L : setting != state.longValue())
                    doChange = true;
            }

            // report changes
            if (doChange) {
                switch ((int) setting) {
                case 0:
                    if (!(result instanceof ServiceRequest._ServiceComponent.BootUpRequest) && state != null) {
                        switch (state.intValue()) {
                        default:
                            break;
                        }
                    }
                    break;
                case 3:
                    SrLteDialog.showSrLteDialog(owner.getContext());
                    break;
                default:
                    break;
                }

                // The new value is stored as its decimal string with a null date, and the cache
                // below is updated even if this write reported an error.
                st.evaluateWithDate(ds, Long.toString(setting), (Date) null, msg, "upd");
                if (st.error != null)
                    t = st.error;

                owner.lastChange = setting;
                owner.lastDate = new Date();
                verbose = true;
            }
        }

        // An error is logged whether or not verbose is set.
        if (msg != null && (t != null || verbose)) {
            owner.logDebug(result, msg.toString(), t);
        }

        return null;
    }

    @Override
    public void onFinished(boolean cancelled) {
        // The cancelled flag is not consulted; the owner is resumed before being detached.
        owner.resume();
        owner.detach();
    }

    final LteCallService owner;
}
