/*
 * Keeps the server and data pair in the ColonPairStatus monitor in step with the value of a
 * ReportTask for the PCO0_POA_EAS_SERVER provider field. Whenever the pair is republished, a
 * poaServerActive flag is broadcast to the com.android.phone package. Reload, refresh and
 * phone-refresh requests all go through enqueue, which reads the ReportTask's current version and,
 * when it is set, checks the TripleStringStatus monitor before choosing the data value.
 * ParcelStubAc requests build a new ReportTask and publish its version directly, while
 * PoaClearRequest empties the pair and the stored value. The ReportTask is created lazily and kept
 * in poaServer across calls.
 */
package com.htc.telecomm.pco2;

import android.content.Intent;
import android.text.TextUtils;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.ApiCallRetained;
import com.htc.apputil2.IntentForwarder;
import com.htc.apputil2.ServiceLink;
import com.htc.apputil2.cmd.RequestInfo;
import com.htc.apputil2.cmd.ServiceBase;
import com.htc.telecomm.HtcDefinition;
import com.htc.telecomm.parcel.DurationParcel;
import com.htc.telecomm.parcel.PhoneRefreshRequest;
import com.htc.telecomm.parcel.PoaClearRequest;
import com.htc.telecomm.parcel.ParcelStubAc;
import com.htc.telecomm.parcel.TextParcel;
import com.htc.telecomm.parcel.ValueParcel;
import com.htc.telecomm.status.ColonPairStatus;
import com.htc.telecomm.status.TripleStringStatus;

public class PoaServiceHandler extends ServiceBase {

    @Override
    public String describe() {
        return "TcScPoaSrv";
    }

    private static Class[] PLACEHOLDER_CLASSES = {
            ApiCallRetained.class,
            ParcelStubAc.class,
            PoaClearRequest.class,
            PhoneRefreshRequest.class
    };
    private static Class[] RELOAD_CLASSES = {
            DurationParcel.class
    };
    private static Class[] OUTPUT_CLASSES = {
            ColonPairStatus.class
    };

    private ReportTask poaServer;

    @Override public Class[] getOptionalClasses(boolean isDependency) {
        return isDependency ? RELOAD_CLASSES : PLACEHOLDER_CLASSES;
    }

    @Override public Class[] getMonitorClasses() {
        return OUTPUT_CLASSES;
    }

    /**
     * Besides the base handling, this makes sure a TripleStringStatus monitor exists, created with
     * no request.
     */
    @Override public void onResult(Object samples, Object listener) {
        super.onResult(samples, listener);
        getOrCreateMonitor(TripleStringStatus.class, (ApiCall) null);
    }

    @Override public ServiceLink createScheduler() {
        TelecommClient owner = (TelecommClient) getOwner();
        return owner != null ? owner.getAlternateDispatcher() : null;
    }

    @Override public boolean handleRequest(ApiCall request, RequestInfo info) {
        return true;
    }

    /**
     * Dispatches on the request type, and ApiCallRetained is accepted but does nothing. A positive
     * duration is appended to the log, so 12 gives " takes 12ms". Always returns false.
     */
    @Override public boolean postProcess(ApiCall request, RequestInfo info) {
        long ms = 0;
        if (request instanceof ApiCallRetained) {
            ms = 0;
        } else if (request instanceof ColonPairStatus) {
            ms = applyMonitor(request, info);
        } else if (request instanceof TripleStringStatus) {
            ms = handlePoaRefresh(request, info);
        } else if (request instanceof ParcelStubAc) {
            ms = updatePoa(request, info);
        } else if (request instanceof PoaClearRequest) {
            ms = clearPoa(request, info);
        } else if (request instanceof PhoneRefreshRequest) {
            ms = handlePhoneRefresh(request, info);
        }
        if (ms > 0) {
            info.logBuffer.append(" takes ");
            info.logBuffer.append(ms);
            info.logBuffer.append("ms");
        }
        return false;
    }

    /**
     * Creates the ReportTask lazily. An empty current version publishes an empty pair. Otherwise
     * the TripleStringStatus validity decides: TRUE applies the server, null logs a load and FALSE
     * logs a wait, and neither of the last two touches ColonPairStatus.
     */
    private void enqueue(ApiCall request, RequestInfo info) {
        if (poaServer == null) {
            poaServer = new ReportTask(this, HtcDefinition.PROVIDER_FIELD_STATUS.PCO0_POA_EAS_SERVER, info);
        }
        if (TextUtils.isEmpty(poaServer.currentVersion())) {
            applyPoaServer(null, null, request);
        } else {
            TripleStringStatus poa = (TripleStringStatus) getOrCreateMonitor(TripleStringStatus.class, request);
            Boolean processing = poa.isValid();
            if (sameBoolean(processing, Boolean.TRUE)) {
                info.logBuffer.append(" POA loaded");
                String server = poaServer.currentVersion();
                String data = null;
                // The empty branch keeps data null. data becomes "disabled" only when mcc is "POA"
                // and plmn is one of the five listed phases; for example, mcc "POA" with plmn
                // "success" disables, while mcc "POA" with any other plmn keeps data null.
                if (!TextUtils.equals(poa.mcc, "POA")
                        || !(TextUtils.equals(poa.plmn, "rebooting")
                        || TextUtils.equals(poa.plmn, "2nd-rebooting")
                        || TextUtils.equals(poa.plmn, "activating")
                        || TextUtils.equals(poa.plmn, "still-working")
                        || TextUtils.equals(poa.plmn, "success"))) {
                } else {
                    info.logBuffer.append(" disabled due to ");
                    info.logBuffer.append(poa.describe(false));
                    data = "disabled";
                }
                applyPoaServer(server, data, request);
            } else if (processing == null) {
                info.logBuffer.append(" load POA");
            } else {
                info.logBuffer.append(" wait POA");
            }
        }
    }

    private long applyMonitor(ApiCall request, RequestInfo info) {
        long startMs = getElapsed();
        info.logBuffer.append(" reload");
        enqueue(request, info);
        return startMs != 0 ? getElapsed() - startMs : 0;
    }

    /**
     * Publishes when the monitor's validity is unknown, when the pair differs, or when the pair is
     * unchanged but validity is FALSE. An unchanged pair on a valid monitor does nothing, so no
     * repeated broadcast is sent.
     */
    private void applyPoaServer(String server, String data, ApiCall request) {
        ColonPairStatus store = (ColonPairStatus) findMonitor(ColonPairStatus.class);
        boolean newly;
        Boolean state = store.isValid();
        if (state == null) {
            newly = true;
        } else if (TextUtils.equals(store.first, server) && TextUtils.equals(store.second, data)) {
            newly = !state;
        } else {
            newly = true;
        }
        if (newly) {
            store.first = server; // POA server
            store.second = data; // POA data
            updateMonitor(ColonPairStatus.class, true, request);
            Intent intent = new Intent("com.htc.intent.action.SERVICE_REQUEST");
            intent.setPackage("com.android.phone");
            intent.putExtra("path", "temporary");
            intent.putExtra("temporary", "poaServerActive");
            // The flag is true only for a non-empty server with empty data. Server "x" with data
            // null gives true, server "x" with data "disabled" gives false, and a null server
            // gives false.
            intent.putExtra("poaServerActive", !TextUtils.isEmpty(server) && TextUtils.isEmpty(data));
            IntentForwarder forwarder = null;
            // If the forwarder fails to construct, the broadcast is skipped, but the monitor
            // update above has already happened.
            try {
                forwarder = new IntentForwarder(0, intent, 2);
            } catch (Throwable tr) { // ErrorIgnored
            }
            if (forwarder != null) {
                forwarder.sendBroadcast(getContext(), null, false);
            }
        }
    }

    /**
     * Uses the same change rule as applyPoaServer against an empty pair, clearing both fields when
     * either is set, but sends no broadcast. A non-empty ReportTask value is then reset to null.
     */
    private long clearPoa(ApiCall request, RequestInfo info) {
        long startMs = getElapsed();
        info.logBuffer.append(" clear");
        ColonPairStatus store = (ColonPairStatus) findMonitor(ColonPairStatus.class);
        boolean newly;
        Boolean state = store.isValid();
        if (state == null) {
            newly = true;
        } else if (TextUtils.isEmpty(store.first) && TextUtils.isEmpty(store.second)) {
            newly = !state;
        } else {
            newly = true;
            store.first = null;
            store.second = null;
        }
        if (newly) {
            updateMonitor(ColonPairStatus.class, true, request);
        }
        if (poaServer == null) {
            poaServer = new ReportTask(this, HtcDefinition.PROVIDER_FIELD_STATUS.PCO0_POA_EAS_SERVER, info);
        }
        if (!TextUtils.isEmpty(poaServer.currentVersion())) {
            poaServer.setValue(null, info);
        }
        return startMs == 0 ? 0 : getElapsed() - startMs;
    }

    /**
     * Submits a ValueParcel, then replaces any cached ReportTask and publishes its current version
     * with null data, without the TripleStringStatus check that enqueue makes. The same version
     * then goes out in a TextParcel, and a DurationParcel carries request.timestamp as both its
     * duration and its timestamp.
     */
    private long updatePoa(ApiCall request, RequestInfo info) {
        long startMs = getElapsed();
        info.logBuffer.append(" update");
        {
            ValueParcel cpi = new ValueParcel(request.getName());
            submit(cpi);
        }
        poaServer = new ReportTask(this, HtcDefinition.PROVIDER_FIELD_STATUS.PCO0_POA_EAS_SERVER, info);
        applyPoaServer(poaServer.currentVersion(), null, request);
        {
            TextParcel cpi = new TextParcel(request.getName());
            cpi.text = poaServer.currentVersion();
            cpi.timestamp = request.timestamp;
            submit(cpi);
        }
        {
            DurationParcel cpi = new DurationParcel(request.getName());
            cpi.duration = request.timestamp;
            cpi.timestamp = request.timestamp;
            submit(cpi);
        }
        return startMs != 0 ? getElapsed() - startMs : 0;
    }

    /**
     * Both refresh paths only log their tag and run enqueue.
     */
    private long handlePoaRefresh(ApiCall request, RequestInfo info) {
        long startMs = getElapsed();
        info.logBuffer.append("poa");
        enqueue(request, info);
        return startMs != 0 ? getElapsed() - startMs : 0;
    }

    private long handlePhoneRefresh(ApiCall request, RequestInfo info) {
        long startMs = getElapsed();
        info.logBuffer.append("phone");
        enqueue(request, info);
        return startMs != 0 ? getElapsed() - startMs : 0;
    }
}
