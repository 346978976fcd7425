package com.htc.mobiledata.services;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.htc.apputil.RequestThreadManager;
import com.htc.apputil.ServiceRequest;
import com.htc.apputil.WorkRequest;

import java.util.LinkedList;

/**
 * Answers RqojSimQueryAllImsi with the IMSI of each slot, read from the phone's "getAllIMSI" on a
 * thread of its own, one read at a time, each with a timeout.
 */
public class SvcpHtcSimInfo extends ServiceRequest._ServiceComponent {
    /** Keys of the "getAllIMSI" answer; the answered array keeps this order. */
    static final String[] imsiKeys = { "slot1_gsm_imsi", "slot1_cdma_imsi", "slot2_gsm_imsi", "slot2_cdma_imsi" };
    private static final long TIMEOUT = 5000L;
    private static final Class[] requestTypes = { RqojSimQueryAllImsi.class };

    /** Requests waiting for the next read. */
    LinkedList<RqojSimQueryAllImsi> pending;
    /** When the running read started; null when none runs. */
    Long startTime;
    /** A read timed out, so its thread is left and the next read makes a new one. */
    boolean queried;
    /** Reads restarted after a timeout. */
    int slotCount;
    RequestThreadManager timer;
    /** Number of the current read; answers and timeouts of other reads are stale. */
    int retryCount;
    /** A read is running and its timeout is scheduled. */
    boolean querying;
    private SimInfoHandler handler;

    @Override
    public String getLogTag() {
        return "MdScSimInfo";
    }

    @Override
    protected Class[] getRequestTypes() {
        return requestTypes;
    }

    @Override
    public WorkRequest createTask() {
        return new SimImsiQueryTask(this);
    }

    @Override
    protected void onHostAttached(Object hostObject) {
        handler = new SimInfoHandler();
        handler.simInfo = this;
    }

    @Override
    protected boolean isIdle(boolean checkIdle) {
        return super.isIdle(checkIdle) && !querying;
    }

    @Override
    protected void release() {
        handler = null;
        if (timer != null) {
            timer.shutdown();
            timer = null;
        }
        super.release();
    }

    SimInfoHandler getHandler() {
        return handler;
    }

    RequestThreadManager getWorker() {
        return getRequestManager();
    }

    /** Runs a read's answer or timeout through this component's task. */
    void handleRequest(ServiceRequest._ServiceComponent.Request request) {
        sendRequest(request);
    }

    /** Called on the read's thread when it is done: the answer goes to this component's thread. */
    void onSimInfoLoaded(RqojHtcSimInfo info) {
        SimInfoHandler h = handler;
        if (h != null) {
            h.sendMessage(h.obtainMessage(1, info));
        }
    }

    static void scheduleTimeout(SvcpHtcSimInfo simInfo, RqojHtcSimInfoTimeOut timeOut) {
        SimInfoHandler h = simInfo.handler;
        if (h != null) {
            timeOut.timestamp = SystemClock.elapsedRealtime();
            h.sendMessageDelayed(h.obtainMessage(1, timeOut), TIMEOUT);
        }
    }

    /**
     * The IMSIs in imsiKeys order, an empty value as null; null when the read failed (no extras).
     */
    String[] readSimImsis(Bundle extras, StringBuilder sb) {
        String[] imsis = null;
        if (extras != null) {
            imsis = new String[imsiKeys.length];
            for (int i = 0; i < imsiKeys.length; i++) {
                String imsi = extras.getString(imsiKeys[i]);
                if (!TextUtils.isEmpty(imsi)) {
                    imsis[i] = imsi;
                    sb.append(' ').append(imsiKeys[i]);
                }
            }
        } else {
            sb.append(" no IMSI");
        }
        return imsis;
    }

    void replyImsi(RqojSimQueryAllImsi request, String[] imsis, Bundle data) {
        respond(request, imsis, data);
    }

    /**
     * The timeout of one "getAllIMSI" read, with the requests and read number it answers.
     */
    static class RqojHtcSimInfoTimeOut extends ServiceRequest._ServiceComponent.Request {
        final SvcpHtcSimInfo owner;
        ServiceRequest._ServiceComponent.Request source;
        LinkedList<RqojSimQueryAllImsi> pending;
        int waitCount;
        long timestamp;

        RqojHtcSimInfoTimeOut(SvcpHtcSimInfo simInfo, String tag) {
            super(tag);
            owner = simInfo;
        }
    }

    /**
     * The answer of one "getAllIMSI" read: its extras, and the requests and read number it answers.
     */
    static class RqojHtcSimInfo extends ServiceRequest._ServiceComponent.Request {
        final SvcpHtcSimInfo owner;
        ServiceRequest._ServiceComponent.Request request;
        LinkedList<RqojSimQueryAllImsi> pending;
        int waitCount;
        long timestamp;
        Bundle extras;

        RqojHtcSimInfo(SvcpHtcSimInfo simInfo, String tag) {
            super(tag);
            owner = simInfo;
        }
    }
}
