/*
 * Batches IMSI requests for SvcpHtcSimInfo. A new query starts only when none is in flight, shown
 * by simInfo.startTime being null, or when the current one has just been answered or timed out.
 * Incoming RqojSimQueryAllImsi requests collect in simInfo.pending, and a query takes the whole
 * list; its reply, or the RqojHtcSimInfoTimeOut that execute returns and onFinished schedules,
 * answers every request in it. simInfo.retryCount numbers queries and their outcomes, so only an
 * event whose count matches the current one is acted on.
 */
package com.htc.mobiledata.services;

import android.os.Looper;
import android.os.SystemClock;

import com.htc.apputil.RequestThreadManager;
import com.htc.apputil.ServiceRequest;
import com.htc.apputil.WorkRequest;

import java.util.LinkedList;

class SimImsiQueryTask extends WorkRequest {
    final SvcpHtcSimInfo simInfo;

    private Looper looper2;

    SimImsiQueryTask(SvcpHtcSimInfo simInfo) {
        this.simInfo = simInfo;
    }

    @Override
    public Object execute(WorkRequest host) {
        // report decides whether sb is logged at the end. It stays true only when a submit fails;
        // every other path sets it to verbose.
        boolean report = true;
        simInfo.getService();

        StringBuilder sb = new StringBuilder();

        boolean verbose = simInfo.isLoggingEnabled() || ServiceRequest._ServiceComponent.isVerbose();

        boolean start;
        String[] imsis;
        LinkedList<RqojSimQueryAllImsi> pending;
        Boolean value;

        if (result instanceof RqojSimQueryAllImsi) {
            if (null == simInfo.pending) {
                simInfo.pending = new LinkedList<RqojSimQueryAllImsi>();
            }
            simInfo.pending.add((RqojSimQueryAllImsi) result);

            // No query is in flight, so this request starts one. If queried shows the last query
            // timed out, slotCount counts the restart and the thread manager is rebuilt.
            if (null == simInfo.startTime) {
                if (simInfo.queried) {
                    simInfo.slotCount ++;
                    sb.append("re");
                }
                sb.append("new");
                if (0 < simInfo.slotCount) {
                    sb.append('[').append(simInfo.slotCount).append(']');
                }

                // a timed out query leaves the old thread unusable
                if (null == simInfo.timer || simInfo.queried) {
                    simInfo.timer = new RequestThreadManager(looper2, null, simInfo.getLogTag());
                    simInfo.queried = false;
                }

                start = true;
            } else {
                sb.append("pending*").append(simInfo.pending.size());
                start = false;
            }
            pending = null;
            imsis = null;
            value = null;

        } else if (result instanceof SvcpHtcSimInfo.RqojHtcSimInfo) {
            // A reply counts only when its waitCount equals retryCount, and handling it increments
            // retryCount. Example: a query submitted as number 3 schedules a timeout with
            // waitCount 3; a matching reply raises retryCount to 4, so that timeout later falls
            // into the silent branch.
            if (((SvcpHtcSimInfo.RqojHtcSimInfo) result).waitCount == simInfo.retryCount) {
                long elapsedRealtime;
                if (null != simInfo.startTime) {
                    elapsedRealtime = SystemClock.elapsedRealtime() - simInfo.startTime;
                    simInfo.startTime = null;
                } else {
                    elapsedRealtime = SystemClock.elapsedRealtime() - ((SvcpHtcSimInfo.RqojHtcSimInfo) result).timestamp;
                }
                sb.append("response ").append(simInfo.retryCount).append("th");
                simInfo.retryCount ++;
                imsis = simInfo.readSimImsis(((SvcpHtcSimInfo.RqojHtcSimInfo) result).extras,
                        sb);
                // The requests answered are those carried by the reply, not simInfo.pending, which
                // holds only requests queued since the query started.
                pending = ((SvcpHtcSimInfo.RqojHtcSimInfo) result).pending;
                if (null != pending) {
                    sb.append('*').append(pending.size());
                }
                if (0 < elapsedRealtime) {
                    sb.append(", ").append(elapsedRealtime).append("ms");
                }
                // FALSE becomes simInfo.querying in onFinished unless a follow-up query is
                // submitted.
                value = Boolean.FALSE;
                start = true;

            } else {
                // A stale reply is logged with forced verbosity, but its IMSIs are not delivered.
                sb.append("expired ").append(SystemClock.elapsedRealtime() - ((SvcpHtcSimInfo.RqojHtcSimInfo) result).timestamp).append("ms");
                sb.append(" response ").append(((SvcpHtcSimInfo.RqojHtcSimInfo) result).waitCount).append("th");

                simInfo.readSimImsis(((SvcpHtcSimInfo.RqojHtcSimInfo) result).extras, sb);
                if (null != ((SvcpHtcSimInfo.RqojHtcSimInfo) result).pending) {
                    sb.append('*').append(((SvcpHtcSimInfo.RqojHtcSimInfo) result).pending.size());
                }
                start = false;
                value = null;
                pending = null;
                imsis = null;
                verbose = true;
            }

        } else if (result instanceof SvcpHtcSimInfo.RqojHtcSimInfoTimeOut) {
            // Timeout of the current query: its requests are answered with null IMSIs, and queried
            // forces a new RequestThreadManager before the next query.
            if (((SvcpHtcSimInfo.RqojHtcSimInfoTimeOut) result).waitCount == simInfo.retryCount) {
                sb.append("timeout ").append(simInfo.retryCount).append("th");
                simInfo.retryCount++;
                simInfo.startTime = null;
                simInfo.queried = true;
                pending = ((SvcpHtcSimInfo.RqojHtcSimInfoTimeOut) result).pending;
                if (null != pending) {
                    sb.append('*').append(pending.size());
                }
                sb.append(", ").append(SystemClock.elapsedRealtime() - ((SvcpHtcSimInfo.RqojHtcSimInfoTimeOut) result).timestamp).append("ms");
                value = Boolean.FALSE;
                start = true;
                imsis = null;
                verbose = true;
            } else {
                start = false;
                pending = null;
                imsis = null;
                // A stale timeout logs nothing.
                sb = null;
                value = null;
            }
        } else {
            start = false;
            pending = null;
            imsis = null;
            value = null;
        }

        // Each non-null request in the answered list receives the IMSIs, which are null after a
        // timeout.
        if (null != pending) for (RqojSimQueryAllImsi request0 : pending) if (null != request0) do {
            simInfo.replyImsi(request0, imsis, null);
        } while (false);

        Object outcome;
        // The next query starts only if this event allows it and requests are waiting; the task
        // takes the pending list together with the new count and start time.
        if (start && null != simInfo.pending && 0 < simInfo.pending.size()) {
            if (null != value) {
                sb.append(',');
            }
            sb.append(" query ");

            simInfo.retryCount ++;
            sb.append(simInfo.retryCount).append("th");
            simInfo.startTime = SystemClock.elapsedRealtime();

            AllImsiRequestTask query = new AllImsiRequestTask(simInfo);
            query.request = result;
            query.requestList = simInfo.pending;
            query.resultCode = simInfo.retryCount;
            query.timestamp = simInfo.startTime;

            // a timed out query leaves the old thread unusable
            if (simInfo.queried) {
                simInfo.timer = new RequestThreadManager(looper2, null, simInfo.getLogTag());
                simInfo.queried = false;
            }

            // After a successful submit, the timeout object is returned for onFinished to
            // schedule. It shares the list handed to the task, and simInfo.pending is cleared so
            // later requests queue separately. A failed submit clears startTime so the next
            // request tries again.
            if (simInfo.timer.submit(query) > 0) {
                SvcpHtcSimInfo.RqojHtcSimInfoTimeOut timeOut = new SvcpHtcSimInfo.RqojHtcSimInfoTimeOut(simInfo, result.getName());
                outcome = timeOut;
                timeOut.source = result;
                timeOut.pending = simInfo.pending;
                timeOut.waitCount = simInfo.retryCount;
                simInfo.pending = null;
                report = verbose;
            } else {
                simInfo.startTime = null;
                sb.append(" fail to perform");
                outcome = value;
            }
        } else {
            outcome = value;
            report = verbose;
        }

        if (null != sb && report) {
            simInfo.logDebug(result, sb.toString(), (Throwable) null);
        }

        return outcome;
    }

    @Override
    public void onFinished(boolean processed) {
        simInfo.resume();
        simInfo.detach();

        Object result = getValue();
        // A returned timeout means a query is in flight. Otherwise, a Boolean returned for a reply
        // or timeout sets querying; a new request never changes it.
        if (null != result && result instanceof SvcpHtcSimInfo.RqojHtcSimInfoTimeOut) {
            simInfo.querying = true;
            SvcpHtcSimInfo.scheduleTimeout(simInfo, (SvcpHtcSimInfo.RqojHtcSimInfoTimeOut) result);
        } else if ((this.result instanceof SvcpHtcSimInfo.RqojHtcSimInfo
                    || this.result instanceof SvcpHtcSimInfo.RqojHtcSimInfoTimeOut)
                && null != result && result instanceof Boolean) {
            simInfo.querying = (Boolean) result;
        }

    }
}
