/*
 * Reads each SIM slot through the telephony manager. For each slot it builds one ProbeRecord and,
 * when the owner finds one, a ConnectionRecord for its account, keeping slot order. The new list
 * is compared with the owner's queuedEntries from the last reported reading. On a change it sends
 * the SIM change events, possibly a multi-slot change, and replaces queuedEntries. A
 * RqojSimQueryPerform is answered with the new list, or with null when there is no telephony
 * manager.
 */
package com.htc.mobiledata.services;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.htc.apputil.ServiceRequest;
import com.htc.apputil.WorkRequest;
import com.htc.mobiledata.MobileDataUtils;

import java.util.LinkedList;

/**
 * SimQueryService's task: reads the SIM of each slot (and its CDMA account), posts the SIM change
 * events when they differ from the last reading, and answers RqojSimQueryPerform with them.
 */
class SimStatusWorker extends WorkRequest {

    final SimQueryService owner;

    SimStatusWorker(SimQueryService owner) {
        this.owner = owner;
    }

    @Override
    public Object execute(WorkRequest worker) {
        MdServiceComponent service = owner.getService();
        boolean isLogging = owner.isLoggingEnabled() || ServiceRequest._ServiceComponent.isVerbose();
        // Without a service, the API level, SIM count and subscription ids come from
        // MobileDataUtils instead.
        int apiLevel = (service != null) ? service.getHostService() : MobileDataUtils.getApiLevel();
        StringBuilder message = new StringBuilder();
        Throwable error = null;
        TelephonyManager telephony = null;
        LinkedList<ServiceRecord> queued = new LinkedList<ServiceRecord>();

        message.append(result instanceof ServiceRequest._ServiceComponent.BootUpRequest ? "boot" : "query");
        try {
            telephony = (TelephonyManager) owner.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        } catch (Throwable ex) {
            error = ex;
        }
        if (telephony != null) {
            Integer simCount = (service != null) ? service.sendToHost(result) : MobileDataUtils.getSimCount(owner.getContext());
            Long[] ids = (service != null) ? service.queryRequestTimes(result, simCount)
                    : MobileDataUtils.getSubIdList(owner.getContext(), result, simCount);
            // With no id list, one slot is read with a null id.
            int slots = (ids != null) ? ids.length : 1;
            for (int index = 0; index < slots; index++) {
                Long id = (ids != null) ? ids[index] : null;
                ProbeRecord sim = new ProbeRecord(apiLevel);
                // A slot whose subscription is known to be missing holds no SIM.
                if (id != null && id < 0) {
                    owner.setFallbackSim(index, id, sim);
                } else {
                    // fillSimInfo is given the earlier error and returns the one to keep.
                    error = owner.fillSimInfo(result, apiLevel, telephony, index, id, sim, error);
                }
                message.append(' ').append(sim);
                queued.add(sim);
                // The account lookup runs for every slot, including slots whose subscription is
                // missing.
                ConnectionRecord account = owner.querySimInfo(result, telephony, (long) index, id);
                if (account != null) {
                    message.append(' ').append(account);
                    queued.add(account);
                }
            }
        } else {
            message.append(" (no TM)");
            // A missing telephony manager is always logged.
            isLogging = true;
        }

        if (telephony != null && isChanged(owner.queuedEntries, queued)) {
            message.append(", noti");
            // ready becomes true as soon as any slot's ProbeRecord is active.
            Boolean ready = Boolean.FALSE;
            for (ServiceRecord entry : queued) {
                if (entry instanceof ProbeRecord && ((ProbeRecord) entry).isActive()) {
                    ready = Boolean.TRUE;
                }
            }
            // The size flag is true on the first reading, or when the record count changed, for
            // example when a slot gains an account record.
            owner.sendSimChangeEvents(result, null, null, owner.queuedEntries == null
                    || owner.queuedEntries.size() != queued.size(), null, null, null, ready, null, null, null);
            if (owner.isFlagAllowed(ready)) {
                owner.sendMultiSlotChange(result, ready);
            }
            // The list is stored only after a change, so the next run compares against the last
            // reading that was reported.
            owner.queuedEntries = queued;
        }
        if (result instanceof RqojSimQueryPerform) {
            owner.sendSimResults(result, (telephony != null) ? queued : null);
        }

        if (error != null || isLogging) {
            owner.logDebug(result, message.toString(), error);
        }
        return null;
    }

    /** A reading differs when a slot holds another SIM, state or account than the last one. */
    private static boolean isChanged(LinkedList last, LinkedList<ServiceRecord> now) {
        // A first reading, or a different record count, counts as a change on its own.
        if (last == null || last.size() != now.size()) {
            return true;
        }
        for (int i = 0; i < now.size(); i++) {
            ServiceRecord was = (ServiceRecord) last.get(i);
            ServiceRecord is = now.get(i);
            // Records are compared position by position, so the same records in another order
            // count as changed.
            if (!is.hasSameCode(was) || is.getClass() != was.getClass()) {
                return true;
            }
            if (is instanceof ProbeRecord) {
                ProbeRecord sim = (ProbeRecord) is;
                // A SIM counts as changed when its source or its active state differs; an account
                // counts as changed when its name or its enabled match differs.
                if (!sim.matchesSource((ProbeRecord) was) || sim.isActive() != ((ProbeRecord) was).isActive()) {
                    return true;
                }
            } else if (!((ConnectionRecord) is).isSameName((ConnectionRecord) was)
                    || !((ConnectionRecord) is).matchesEnabled((ConnectionRecord) was)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onFinished(boolean isCanceled) {
        // The flag is ignored, so the owner is resumed and the task detached after every run.
        owner.resume();
        owner.detach();
    }
}
