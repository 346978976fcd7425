/*
 * Loads a SIM cache query on behalf of SimStateHandler and records the request in the log buffer.
 * Each load builds a CacheQuery stamped with the new version and submits it through the handler.
 * args must hold the handler, the triggering ApiCall and its RequestInfo, in that order.
 */
package com.htc.telecomm.pco2;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.VersionTracker;
import com.htc.apputil2.cmd.RequestInfo;
import com.htc.apputil2.cmd.ServiceBase;
import com.htc.telecomm.parcel.RecordData;
import com.htc.telecomm.parcel.SubIdChangedParcel;
import com.htc.telecomm.simcache.CacheQuery;

class SimQueryTask extends VersionTracker {
    /**
     * Filled by SimStateHandler.applyMonitor from accepted query results, and read back to answer
     * duration requests without a new load.
     */
    RecordData[] cachedSims;

    SimQueryTask() {
    }

    @Override
    public void onLoad(long newVersion, Object... args) {
        SimStateHandler sink = (SimStateHandler) args[0];
        ApiCall call = (ApiCall) args[1];
        RequestInfo reqInfo = (RequestInfo) args[2];
        CacheQuery simCache = new CacheQuery(call.getName());
        simCache.timeMs = newVersion;
        // Only versions above 1 mark the query as forced; the cache-miss path loads at version 0,
        // so its queries are never forced.
        simCache.loaded = newVersion > 1;
        // A SubIdChangedParcel trigger also sets expired, which the log shows as "+subId" after "
        // force".
        simCache.expired = call instanceof SubIdChangedParcel;
        simCache.timestamp = newVersion;
        sink.submit(simCache);
        if (simCache.loaded) {
            reqInfo.logBuffer.append(" force");
            if (simCache.expired) {
                reqInfo.logBuffer.append("+subId");
            }
        }
        reqInfo.logBuffer.append(" query request-");
        ServiceBase.appendNumber(reqInfo.logBuffer, Long.valueOf(newVersion));
        reqInfo.logBuffer.append('(').append(sink.getElapsed() - call.timestamp).append("ms ago)");
    }
}
