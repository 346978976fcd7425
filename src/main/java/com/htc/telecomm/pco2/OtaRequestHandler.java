/*
 * Tracks OTA quota reports, decides whether the phone may show the OTA display, and persists a
 * record of each report. A QuotaParcel creates a pending OtaEntry, makes it the current record,
 * sends a StoreRequest that leads to saving and pruning the pending entries, and runs the
 * decision. Service-state and POA status updates rerun the decision while a current record waits.
 * Once the decision resolves to true or false, it broadcasts "allowOtaDisplay" to the phone
 * package and clears the current record.
 */
package com.htc.telecomm.pco2;

import android.content.Intent;
import android.telephony.ServiceState;
import android.text.TextUtils;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.DbTable;
import com.htc.apputil2.IntentForwarder;
import com.htc.apputil2.ReflectionUtil;
import com.htc.apputil2.ServiceLink;
import com.htc.apputil2.cmd.RequestInfo;
import com.htc.apputil2.cmd.ServiceBase;
import com.htc.telecomm.pco.OtaEntry;
import com.htc.telecomm.parcel.QuotaParcel;
import com.htc.telecomm.status.ServiceStateStatus;
import com.htc.telecomm.status.TripleStringStatus;

import java.util.LinkedList;

public class OtaRequestHandler extends ServiceBase {
    /**
     * Returned as the optional request classes only when monitor is false.
     */
    private static Class[] requestClasses = {QuotaParcel.class};

    /**
     * Record awaiting a display decision; null means there is nothing to decide, so enqueue
     * returns at once.
     */
    private com.htc.telecomm.pco.OtaEntry currentOtaRecord;
    /**
     * Entries created since the last store; handleStore saves and then clears them.
     */
    private LinkedList pendingRecords;
    private DbTable recordStore;

    /**
     * Resolved once by appendNetworkType; if loading the class fails it stays null, and the lookup
     * is repeated on the next call.
     */
    private Class serviceStateClass;
    private Object dataRegStateMethod;
    private Object dataNetworkTypeMethod;
    private Object networkTypeMethod;

    @Override
    public String describe() {
        return "TcScOta";
    }

    @Override
    public Class[] getOptionalClasses(boolean monitor) {
        return monitor ? null: requestClasses;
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
        // Requests of any other type do no work and report an elapsed time of 0.
        if(request instanceof QuotaParcel)
            elapsed = applyMonitor(request, info);
        else if(request instanceof ServiceStateStatus)
            elapsed = handleServiceState(request, info);
        else if(request instanceof TripleStringStatus)
            elapsed = handlePoa(request, info);
        else if(request instanceof StoreRequest)
            elapsed = handleStore(request, info);
        info.elapsedMs = elapsed;
        return false;
    }

    /**
     * Returns the network type to judge by, logging the registration state and, when in service,
     * the data type inside parentheses. The registration state read by reflection is used when
     * available, otherwise getState(). In service, the data network type is tried first and the
     * plain network type only when that is null; any other state gives 0. Example: regState 0 (in
     * service) with data type 6 returns 6. The result is null if both type calls fail, and 0 with
     * nothing logged if the class could not be loaded.
     */
    private Integer appendNetworkType(ServiceState ser, RequestInfo info) {
        Integer ret = null;
        if(serviceStateClass == null) {
            ReflectionUtil ref = new ReflectionUtil(null, null);
            serviceStateClass = ref.loadClass("android.telephony.ServiceState");
            if(serviceStateClass != null) {
                dataRegStateMethod = ReflectionUtil.getStaticExecutable(serviceStateClass, "getDataRegState", new Class[0]);
                dataNetworkTypeMethod = ReflectionUtil.getStaticExecutable(serviceStateClass, "getDataNetworkType", new Class[0]);
                networkTypeMethod = ReflectionUtil.getStaticExecutable(serviceStateClass, "getNetworkType", new Class[0]);
            }
        }
        if(serviceStateClass != null) {
            Integer regState = null;
            try {
                regState = (Integer) ReflectionUtil.invokeExecutable(dataRegStateMethod, ser);
            } catch(Throwable ex) {
                // ignore
            }
            info.logBuffer.append('(');
            appendNumber(info.logBuffer, regState);
            int state = regState != null? regState: ser.getState();
            switch(state) {
            case ServiceState.STATE_IN_SERVICE:
                try {
                    ret = (Integer) ReflectionUtil.invokeExecutable(dataNetworkTypeMethod, ser);
                } catch(Throwable ex) {
                    // ignore
                }
                info.logBuffer.append('/');
                appendNumber(info.logBuffer, ret);
                if(ret == null) {
                    try {
                        ret = (Integer) ReflectionUtil.invokeExecutable(networkTypeMethod, ser);
                    } catch(Throwable ex) {
                        // ignore
                    }
                }
                break;
            default:
                ret = 0;
                break;
            }
            info.logBuffer.append(") ");
        } else {
            ret = 0;
        }
        return ret;
    }

    /**
     * Resolves the display decision for currentOtaRecord. An active POA flow forces false: a valid
     * POA status for "new" or "upgrade" in one of the listed progress states. Otherwise, a valid
     * service state whose network type is one of the codes listed below, or is null, gives true.
     * Any other case leaves allow null, sends nothing, and keeps the record for a later status
     * update. Always returns 0.
     */
    private long enqueue(ApiCall request, RequestInfo info) {
        if(currentOtaRecord == null)
            return 0;

        Boolean allow = null;
        TripleStringStatus monitor = (TripleStringStatus) getOrCreateMonitor(TripleStringStatus.class, null);
        Boolean poaFlag = monitor.isValid();
        if(sameBoolean(poaFlag, Boolean.TRUE) && (monitor.matches("POA", "new", null) || monitor.matches("POA", "upgrade", null))
        && (TextUtils.equals(monitor.plmn, "requesting") || TextUtils.equals(monitor.plmn, "wait-call-end")
        || TextUtils.equals(monitor.plmn, "wait-e911-end") || TextUtils.equals(monitor.plmn, "rebooting")
        || TextUtils.equals(monitor.plmn, "activating") || TextUtils.equals(monitor.plmn, "2nd-rebooting")
        || TextUtils.equals(monitor.plmn, "still-working"))) {
            // tracking current POA flow, ignore this request
            allow = Boolean.FALSE;
            info.logBuffer.append(", ignore by ");
            info.logBuffer.append(monitor.plmn);
            info.enabled = true;
        }

        if(allow == null) {
            ServiceStateStatus netStatus = (ServiceStateStatus) getOrCreateMonitor(ServiceStateStatus.class, null);
            if(sameBoolean(netStatus.isValid(), Boolean.TRUE) && netStatus.serviceState != null) {
                info.logBuffer.append(", netType ");
                Integer netType = appendNetworkType(netStatus.serviceState, info);
                info.logBuffer.append(netType);
                if(netType != null) {
                    switch(netType.intValue()) {
                    case 4:     // CDMA
                    case 5:     // EVDO_0
                    case 6:     // EVDO_A
                    case 7:     // 1xRTT
                    case 12:    // EVDO_B
                    case 14:    // EHRPD
                        allow = Boolean.TRUE;
                        info.logBuffer.append(" accepted");
                        info.enabled = true;
                        break;
                    }
                } else {
                    allow = Boolean.TRUE;
                    info.logBuffer.append(" accepted");
                    info.enabled = true;
                }
            }
        }
        if(allow != null) {
            Intent intent = new Intent("com.htc.intent.action.SERVICE_REQUEST");
            intent.setPackage("com.android.phone");
            intent.putExtra("path", "temporary");
            intent.putExtra("temporary", "allowOtaDisplay");
            intent.putExtra("allowOtaDisplay", allow.booleanValue());

            IntentForwarder forwarder = null;
            try {                        
                forwarder = new IntentForwarder(0, intent, 2);
            } catch(Throwable ex) {
                // ignore
            }
            if(forwarder != null)
                forwarder.sendBroadcast(getContext(), null, false);
            // Clearing the record means later status updates send nothing until the next quota
            // report.
            currentOtaRecord = null;
        }

        return 0;
    }

    private long applyMonitor(ApiCall request, RequestInfo info) {
        long start = getElapsed();
        
        // Ensures both status monitors exist before the quota is recorded.
        getOrCreateMonitor(ServiceStateStatus.class, request);
        getOrCreateMonitor(TripleStringStatus.class, request);

        Integer quota = ((QuotaParcel) request).quota;
        info.logBuffer.append("OTA ");
        info.logBuffer.append(quota);
        info.enabled = true;

        if(pendingRecords == null)
            pendingRecords = new LinkedList();
        OtaEntry record = new OtaEntry();
        record.ind = quota == null? null: Long.valueOf(quota.longValue());

        // Age is measured from the request's timestamp, or from the start of this call when the
        // timestamp is 0, which gives an age near zero.
        long timestamp = request.timestamp != 0? request.timestamp: start;
        record.time = timeAgo(getElapsed() - timestamp);
        currentOtaRecord = record;
        pendingRecords.add(record);

        // Sends a StoreRequest rather than writing here; postProcess routes StoreRequest to
        // handleStore, which saves every entry still pending at that time.
        StoreRequest dummy = new StoreRequest(request.getName());
        dummy.timestamp = request.timestamp;
        sendRequest(dummy, null);

        enqueue(request, info);

        return start == 0? 0: getElapsed() - start;
    }

    private long handleServiceState(ApiCall request, RequestInfo info) {
        long start = getElapsed();
        
        info.logBuffer.append("service state");
        enqueue(request, info);
        
        return start != 0? getElapsed() - start: 0;
    }

    private long handlePoa(ApiCall request, RequestInfo info) {
        long start = getElapsed();
        
        info.logBuffer.append("poa");
        enqueue(request, info);
        
        return start != 0? getElapsed() - start: 0;
    }

    /**
     * Creates the OtaEntry table named after describe() on first use and reuses it afterwards.
     */
    private DbTable newTask() {
        if(recordStore == null)
            recordStore = new DbTable(OtaEntry.class, describe());
        return recordStore;
    }

    /**
     * Saves all pending entries in one call, then clears the list even when the save threw, so
     * failed entries are not retried. Pruning follows, and its error is kept only if saving raised
     * none. Example: three pending entries and two pruned ones log "store*3 and 2*replace".
     */
    private long handleStore(ApiCall request, RequestInfo info) {
        long start = getElapsed();
        if(pendingRecords != null && pendingRecords.size() > 0) {
            info.logBuffer.append("store");
            if(pendingRecords.size() > 1) {
                info.logBuffer.append('*');
                info.logBuffer.append(pendingRecords.size());
            }
            try {
                OtaEntry.saveEntries(this, newTask(), pendingRecords);
            } catch(Throwable ex) {
                info.error = ex;
            }
            pendingRecords.clear();

            Long[] removed = null;
            try {
                removed = OtaEntry.pruneEntries(this, newTask());
            } catch(Throwable ex) {
                info.error = info.error != null? info.error: ex;
            }
            if(removed != null && removed.length > 0) {
                info.logBuffer.append(" and ");
                info.logBuffer.append(removed.length);
                info.logBuffer.append("*replace");
            }
        }

        return start != 0? getElapsed() - start: 0;
    }
}
