package com.htc.mobiledata.services;

import android.content.Context;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.htc.apputil.ServiceRequest;
import com.htc.apputil.SettingsAccessor;
import com.htc.apputil.SystemPropertiesReader;
import com.htc.apputil.WorkRequest;
import com.htc.mobiledata.MobileDataUtils;

/**
 * Picks the default data slot on dual-SIM phones. Each trigger posts a SIM state query, and the
 * reply decides: the preferred slot keeps data while its SIM is ready and its slot switched on,
 * else the first such slot takes it. While queries are still unanswered, a short pending check
 * runs the selection again.
 */
public class SvcpSlotSelection extends ServiceRequest._ServiceComponent {
    /** Delay of the short pending check, in milliseconds. */
    static final long SHORT_PENDING_CHECK_MS = 3000L;

    private static final Class<?>[] triggerRequests = new Class<?>[] {
        ServiceRequest._ServiceComponent.BootUpRequest.class,
        RqojMultiSlotSimChange.class,
        RqojMultiSlotSettingChange.class,
        RqojDataSlotUpdate.class,
        RqojMultiSlotOnOffChange.class,
        RqojAirplaneModeSlotReselect.class,
        RqojShortPendingCheckTimeOut.class,
        RqojDualSimSlotQuickBoot.class,
    };
    private static final Class<?>[] replyRequests = new Class<?>[] { RqojSimStateQuery.class };

    /** SIM state queries posted and replies received. */
    int maxPending;
    int pendingCount;
    /** Default data subscription seen at the last evaluation; null until then. */
    Long defaultSubId;
    private SimStateHandler timer;

    @Override
    public String getLogTag() {
        return "MdScSlotSel";
    }

    /** Of the alarms, only the slot selection's own (42) is taken here. */
    @Override
    protected boolean dispatch(ServiceRequest._ServiceComponent.Request request) {
        return super.dispatch(request)
                || (request instanceof RqojAlarmTimeout && ((RqojAlarmTimeout) request).timeout == 42 && sendRequest(request));
    }

    @Override
    protected Class<?>[] getRequestTypes() {
        return triggerRequests;
    }

    @Override
    protected Class<?>[] getResultTypes() {
        return replyRequests;
    }

    @Override
    protected void onHostAttached(Object host) {
        super.onHostAttached(host);
        timer = new SimStateHandler();
        timer.owner = this;
    }

    @Override
    public WorkRequest createTask() {
        return new SlotSelectionTask(this);
    }

    static void appendFlag(StringBuilder out, Boolean flag) {
        out.append(flag == null ? '-' : (flag ? '1' : '0'));
    }

    /** The SIM id of a slot index: slot 0 is SIM 1. */
    static Integer mapSimId(long slot) {
        return Integer.valueOf((int) slot + 1);
    }

    String getRequestCode(ServiceRequest._ServiceComponent.Request request) {
        return request == null ? "-" : request.getClass().getSimpleName();
    }

    /** Appends the SIM states the modem reported. */
    Throwable appendModemWarnings(StringBuilder out) {
        out.append(" sim:").append(new SystemPropertiesReader().getString("gsm.sim.state"));
        return null;
    }

    /** The modem is the device's own; a quick boot only logs the slot it starts from. */
    void modemPreInitialization(long slot, Integer simId, StringBuilder out) {
        if (out != null) {
            out.append(" pre").append(slot);
        }
    }

    /** Starts a selection pass for an external SIM change. */
    void simExternalChanged(ServiceRequest._ServiceComponent.Request cause, Integer simId, boolean ready) {
        RqojMultiSlotSimChange change = new RqojMultiSlotSimChange(cause.getName() + simId + '.');
        change.simReady = ready;
        post(change);
    }

    /** A missing setting or accessor gives null. */
    Boolean getBooleanSetting(SettingsAccessor settings, String name) {
        try {
            String value = settings != null ? settings.getString(1, name) : null;
            return value != null ? Boolean.valueOf(!"0".equals(value)) : null;
        } catch (Throwable e) {
            return null;
        }
    }

    /** In airplane mode or a silent reset the slot stays; returns true when the reply ends here. */
    boolean handleSimStateQuery(MdServiceComponent service, ServiceRequest._ServiceComponent.Request reply,
            Integer confirmSlot, Integer slotCount, String[] shutdown, Boolean airplane, Boolean slot0, Boolean slot1,
            Boolean slot2, Integer curSlot, int simCount, Throwable error, boolean verbose, StringBuilder out) {
        boolean hold = Boolean.TRUE.equals(airplane) || (shutdown[0] != null && shutdown[0].length() != 0)
                || (shutdown[1] != null && shutdown[1].length() != 0);
        if (hold) {
            out.append(" hold ").append(curSlot);
            evalCompletion(reply, out);
            logDebug(reply, out.toString(), error);
        }
        return hold;
    }

    /** Moves data to the chosen slot when it differs from the active one. */
    void evaluateSlotSwitch(MdServiceComponent service, ServiceRequest._ServiceComponent.Request reply,
            Integer confirmSlot, Integer slotCount, String[] shutdown, Boolean airplane, Boolean slot0, Boolean slot1,
            Boolean slot2, Integer curSlot, int simCount, Throwable error, boolean verbose, StringBuilder out) {
        Context context = getContext();
        Boolean[] switchedOn = { slot0, slot1, slot2 };
        int slots = slotCount != null ? Math.min(slotCount.intValue(), switchedOn.length) : 2;
        Integer preferred = confirmSlot != null ? confirmSlot : MobileDataUtils.getPreferredSlot(context, 0);
        Integer target = null;
        out.append(" ready");
        for (int slot = 0; slot < slots; slot++) {
            boolean usable = isSimReady(context, slot) && !Boolean.FALSE.equals(switchedOn[slot]);
            out.append(usable ? '1' : '0');
            if (usable && (target == null || (preferred != null && slot == preferred.intValue()))) {
                target = slot;
            }
        }
        defaultSubId = MobileDataUtils.getDefaultDataSubId();
        out.append(" pref").append(preferred).append(' ').append(curSlot).append("->").append(target);
        if (target != null && !target.equals(curSlot)) {
            try {
                new SettingsAccessor(context).putIntSetting(1, "prefer network", target);
            } catch (Throwable e) {
                error = e;
            }
            verbose = true;
        }
        evalCompletion(reply, out);
        if (verbose || error != null) {
            logDebug(reply, out.toString(), error);
        }
    }

    private static boolean isSimReady(Context context, int slot) {
        TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return phone != null && phone.getSimState(slot) == TelephonyManager.SIM_STATE_READY;
    }

    /** With queries still unanswered the short pending check is scheduled, else it is cancelled. */
    void evalCompletion(ServiceRequest._ServiceComponent.Request request, StringBuilder out) {
        if (pendingCount < maxPending) {
            timer.removeMessages(1);
            timer.sendEmptyMessageDelayed(1, SHORT_PENDING_CHECK_MS);
            if (out != null) {
                out.append(" pend").append(maxPending - pendingCount);
            }
        } else {
            cancelTimer();
        }
    }

    void cancelTimer() {
        if (timer != null) {
            timer.removeMessages(1);
        }
    }

    /** The short pending check: the counts start over and a new pass runs. */
    Throwable handleTimeout(Message msg, StringBuilder out) {
        out.append("pending check ").append(pendingCount).append('/').append(maxPending);
        maxPending = 0;
        pendingCount = 0;
        post(new RqojShortPendingCheckTimeOut(this, getLogTag()));
        return null;
    }

    /**
     * Request that handleTimeout posts to its owning component when the short pending check fires.
     */
    static class RqojShortPendingCheckTimeOut extends ServiceRequest._ServiceComponent.Request {
        final SvcpSlotSelection owner;

        RqojShortPendingCheckTimeOut(SvcpSlotSelection selection, String ownerId) {
            super(ownerId);
            owner = selection;
        }
    }
}
