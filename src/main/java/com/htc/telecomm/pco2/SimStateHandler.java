/*
 * Answers SIM duration requests from a cached snapshot of SIM records, and loads a fresh snapshot
 * through SimQueryTask when the cache is older than the request. Duration requests that miss the
 * cache wait in queueRequest. A subscription-ID or SIM-state change event moves them to
 * queueNotify and starts a load at the event's timestamp. When applyMonitor receives a CacheQuery
 * result whose version is accepted, it copies the records into cachedSims and delivers them to
 * every waiting request, queueNotify first. A SIM-state event whose ICC state equals the loaded
 * constant also submits a SimLoadedParcel.
 */
package com.htc.telecomm.pco2;

import android.text.TextUtils;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.ServiceLink;
import com.htc.apputil2.cmd.RequestInfo;
import com.htc.apputil2.cmd.ServiceBase;
import com.htc.telecomm.SimSubscriptionUtils;
import com.htc.telecomm.parcel.DurationParcel;
import com.htc.telecomm.parcel.RecordData;
import com.htc.telecomm.parcel.SimEventParcel;
import com.htc.telecomm.parcel.SimLoadedParcel;
import com.htc.telecomm.parcel.SimStateChangedParcel;
import com.htc.telecomm.parcel.SubIdChangedParcel;
import com.htc.telecomm.simcache.CacheQuery;
import com.htc.telecomm.simcache.SimRecord;

import java.util.LinkedList;

public class SimStateHandler extends ServiceBase {
    /**
     * These three types match the enqueue branch in postProcess, and CacheQuery matches the
     * applyMonitor branch.
     */
    private static final Class<?>[] defaultClasses = new Class<?>[]{DurationParcel.class, SubIdChangedParcel.class, SimStateChangedParcel.class};
    private static final Class<?>[] cacheOnlyClasses = new Class<?>[]{CacheQuery.class};

    /**
     * Created on the first postProcess call, before either branch runs, so enqueue and
     * applyMonitor use it without a null check; its getVersion() and cachedSims together form the
     * cache.
     */
    private volatile SimQueryTask cacheHandler;
    /**
     * Requests owed the result of a load started by a change event; after draining it stays an
     * empty list, so later events append to it instead of adopting queueRequest.
     */
    private LinkedList queueNotify = null;
    /**
     * Duration requests that missed the cache since the last change event; set to null once they
     * are handed over or answered.
     */
    private LinkedList queueRequest = null;

    @Override
    public String describe() {
        return "TcScSimSt";
    }

    @Override
    public Class<?>[] getOptionalClasses(boolean isMonitoring) {
        return isMonitoring ? cacheOnlyClasses : defaultClasses;
    }

    @Override
    public ServiceLink createScheduler() {
        // Returns null when there is no owner; the owner is always cast to TelecommClient.
        TelecommClient client = (TelecommClient) getOwner();
        if (client != null) {
            return client.getAlternateDispatcher();
        }
        return null;
    }

    @Override
    public boolean handleRequest(ApiCall call, RequestInfo reqInfo) {
        return true;
    }

    @Override
    public boolean postProcess(ApiCall call, RequestInfo info) {
        // Calls of any other type skip both branches and report an elapsed time of 0.
        long startTime = 0;
        if (cacheHandler == null) {
            cacheHandler = new SimQueryTask();
        }
        if (call instanceof DurationParcel || call instanceof SubIdChangedParcel || call instanceof SimStateChangedParcel) {
            startTime = enqueue(call, info);
        } else if (call instanceof CacheQuery) {
            startTime = applyMonitor(call, info);
        }
        info.elapsedMs = startTime;
        return false;
    }

    /**
     * Returns the time spent here, or 0 when getElapsed() read 0 at the start.
     */
    private long enqueue(ApiCall call, RequestInfo info) {
        long startTime = getElapsed();
        if (call instanceof DurationParcel) {
            Long version = cacheHandler.getVersion();
            // A cache hit needs the accepted version to be at least the request's timestamp: with
            // version 4000, a request stamped 3500 is answered now, while one stamped 4500 is
            // queued and a load is requested at version 0.
            if (version != null && version.longValue() >= call.timestamp) {
                deliver(call, cacheHandler.cachedSims, null);
                info.logBuffer.append(" response from cache");
                info.enabled = isDebug();
            } else {
                cacheHandler.requestLoad(0, this, call, info);
                if (queueRequest == null) {
                    queueRequest = new LinkedList();
                }
                queueRequest.add((DurationParcel) call);
            }
        } else {
            // Change events are always forwarded as a SimEventParcel carrying the original
            // timestamp, whether or not requests are waiting.
            SimEventParcel simEvent = new SimEventParcel(call.getName());
            simEvent.timestamp = call.timestamp;
            submit(simEvent);
            // A reload starts only when some duration request is waiting; with none, the event
            // triggers no query.
            if (queueRequest != null && queueRequest.size() > 0) {
                info.logBuffer.append(" pull-in*").append(queueRequest.size());
                info.enabled = isDebug();
                if (queueNotify == null) {
                    // The list object is adopted directly; nulling queueRequest below keeps the
                    // two fields from sharing it.
                    queueNotify = queueRequest;
                } else {
                    if (queueNotify.size() > 0) {
                        info.logBuffer.append("(+ org*").append(queueNotify.size()).append(')');
                    }
                    queueNotify.addAll(queueRequest);
                }
                queueRequest = null;
                // Unlike the cache-miss path, this load carries the event's timestamp as its
                // version, which SimQueryTask treats as forced when it is above 1.
                cacheHandler.requestLoad(call.timestamp, this, call, info);
            }
            if ((call instanceof SimStateChangedParcel) && call.extras != null) {
                // The ICC key and the loaded value are looked up by name from the platform's
                // IccCardConstants class on each event.
                String keyIccState = SimSubscriptionUtils.getStaticString("com.android.internal.telephony.IccCardConstants", "INTENT_KEY_ICC_STATE");
                String valLoaded = SimSubscriptionUtils.getStaticString("com.android.internal.telephony.IccCardConstants", "INTENT_VALUE_ICC_LOADED");
                String state = call.extras.getString(keyIccState);
                info.logBuffer.append(" : ").append(state);
                // TextUtils.equals treats two nulls as equal, so a null lookup together with a
                // missing extra still submits a SimLoadedParcel.
                if (TextUtils.equals(state, valLoaded)) {
                    submit(new SimLoadedParcel(call.getName()));
                }
            }
        }
        return startTime == 0 ? 0 : getElapsed() - startTime;
    }

    /**
     * Accepts a query result only if offerVersion agrees to its timeMs; a refused result is
     * dropped, logged only in debug mode, and reports 0 elapsed time.
     */
    private long applyMonitor(ApiCall call, RequestInfo info) {
        long startTime = getElapsed();
        if (cacheHandler.offerVersion(((CacheQuery) call).timeMs)) {
            SimRecord[] simRecords = (SimRecord[]) ((CacheQuery) call).getResult();
            if (simRecords != null) {
                int loop;
                // The array keeps the result's length, and null entries in the result stay null
                // here, so readers of cachedSims must allow null elements.
                cacheHandler.cachedSims = new RecordData[simRecords.length];
                for (loop = 0; loop < simRecords.length; loop++) {
                    if (simRecords[loop] != null) {
                        cacheHandler.cachedSims[loop] = new RecordData();
                        cacheHandler.cachedSims[loop].id = simRecords[loop].timestamp;
                        cacheHandler.cachedSims[loop].priority = simRecords[loop].subId;
                        cacheHandler.cachedSims[loop].size = simRecords[loop].expireTime;
                        cacheHandler.cachedSims[loop].rank = simRecords[loop].slotIndex;
                        cacheHandler.cachedSims[loop].title = simRecords[loop].gsmImsi;
                        cacheHandler.cachedSims[loop].subtitle = simRecords[loop].cdmaImsi;
                        cacheHandler.cachedSims[loop].summary = simRecords[loop].imsiSource;
                        cacheHandler.cachedSims[loop].url = simRecords[loop].imsiHint;
                        cacheHandler.cachedSims[loop].visible = simRecords[loop].valid;
                        cacheHandler.cachedSims[loop].order = simRecords[loop].simState;
                        cacheHandler.cachedSims[loop].author = simRecords[loop].iccId;
                        cacheHandler.cachedSims[loop].source = simRecords[loop].operator;
                        cacheHandler.cachedSims[loop].path = simRecords[loop].msisdn;
                        cacheHandler.cachedSims[loop].note = simRecords[loop].label;
                    }
                }
                // Requests are answered in arrival order, change-event waiters first and then
                // later cache misses; tmBegin keeps the first timestamp seen and tmEnd the last.
                long tmBegin = 0;
                long tmEnd = 0;
                info.logBuffer.append(" response*");
                appendNumber(info.logBuffer, queueNotify != null ? Integer.valueOf(queueNotify.size()) : null);
                while (queueNotify != null && queueNotify.size() > 0) {
                    DurationParcel request = (DurationParcel) queueNotify.removeFirst();
                    if (tmBegin == 0) {
                        tmBegin = request.timestamp;
                    }
                    tmEnd = request.timestamp;
                    deliver(request, cacheHandler.cachedSims, null);
                }
                // Requests that missed the cache after the last change event are answered from
                // this same result, which saves another load.
                if (queueRequest != null && queueRequest.size() > 0) {
                    info.logBuffer.append(" + pending*");
                    appendNumber(info.logBuffer, queueRequest != null ? Integer.valueOf(queueRequest.size()) : null);
                    while (queueRequest != null && queueRequest.size() > 0) {
                        DurationParcel request = (DurationParcel) queueRequest.removeFirst();
                        if (tmBegin == 0) {
                            tmBegin = request.timestamp;
                        }
                        tmEnd = request.timestamp;
                        deliver(request, cacheHandler.cachedSims, null);
                    }
                    queueRequest = null;
                }
                long tmResponse = getElapsed();
                // With now 5000 and requests at 4200 and 4800, this logs "requested 800~200 ms
                // ago". With no requests answered, the figure is getElapsed() itself.
                info.logBuffer.append(" requested ").append(tmResponse - tmBegin);
                if (tmBegin < tmEnd) {
                    info.logBuffer.append('~').append(tmResponse - tmEnd);
                }
                info.logBuffer.append(" ms ago");
            } else {
                // A null record array leaves cachedSims and both queues untouched, yet logging is
                // still enabled.
                info.logBuffer.append(" incorrect response of SIM query: ");
                appendNumber(info.logBuffer, Long.valueOf(((CacheQuery) call).timeMs));
            }
            info.enabled = true;
        } else {
            if (isDebug()) {
                info.logBuffer.append(" drop expired(");
                appendNumber(info.logBuffer, Long.valueOf(((CacheQuery) call).timeMs));
                info.logBuffer.append(" -> ");
                appendNumber(info.logBuffer, Long.valueOf(cacheHandler.getVersion().longValue()));
                info.logBuffer.append(')');
                info.enabled = true;
            }
            // Zeroing the start time makes a dropped result report no elapsed time.
            startTime = 0;
        }
        return startTime == 0 ? 0 : getElapsed() - startTime;
    }
}
