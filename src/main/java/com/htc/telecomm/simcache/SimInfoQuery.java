/*
 * Turns each ImsiNotify into an ImsiQuery and turns the answer back into a SimInfo. postProcess
 * submits a new ImsiQuery that carries the notify's name, timestamp and timeMs, and records the
 * pair in pending. When that same query object returns, its ImsiSnapshot is unpacked into a
 * SimInfo. The SimInfo is delivered to the waiting ImsiNotify and the pair is removed, which is
 * what lets canFinish see an empty map.
 */
package com.htc.telecomm.simcache;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.ServiceLink;
import com.htc.apputil2.cmd.RequestInfo;
import com.htc.apputil2.cmd.ServiceBase;
import com.htc.telecomm.SimSubscriptionUtils;
import com.htc.telecomm.pco2.TelecommClient;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Answers an ImsiNotify with a SimInfo: it asks SimCacheManager for the IMSIs with an ImsiQuery of
 * the same stamp and fills the SimInfo from the snapshot that comes back.
 */
public class SimInfoQuery extends ServiceBase {
    private static final Class[] requestClasses = { ImsiNotify.class };
    private static final Class[] replyClasses = { ImsiQuery.class };
    /**
     * Keys are compared by identity, so only the exact ImsiQuery submitted here matches on return,
     * even if another query is equal to it.
     */
    private final Map<ApiCall, ImsiNotify> pending = Collections.synchronizedMap(new IdentityHashMap<>());

    @Override
    public String describe() {
        return "TcScSimInfo";
    }

    @Override
    public Class[] getOptionalClasses(boolean reply) {
        return reply ? replyClasses : requestClasses;
    }

    @Override
    public ServiceLink createScheduler() {
        TelecommClient tc = (TelecommClient)getOwner();
        return tc != null ? tc.getAlternateDispatcher() : null;
    }

    /**
     * Does nothing and returns true; all the work happens in postProcess.
     */
    @Override
    public boolean handleRequest(ApiCall req, RequestInfo info) {
        return true;
    }

    /** The service may stop only once every asked ImsiQuery has come back. */
    @Override
    public boolean canFinish() {
        return pending.isEmpty();
    }

    @Override
    public boolean postProcess(ApiCall req, RequestInfo info) {
        if (req instanceof ImsiNotify) {
            ImsiQuery q = new ImsiQuery(req.getName());
            q.timestamp = req.timestamp;
            q.timeMs = ((ImsiNotify)req).timeMs;
            pending.put(q, (ImsiNotify)req);
            submit(q);
        } else if (req instanceof ImsiQuery && pending.containsKey(req)) {
            ImsiSnapshot snp = (ImsiSnapshot)req.getResult();
            SimInfo si = new SimInfo();
            String[] imsis = snp != null ? snp.newImsis : null;
            // valid is false when the snapshot or its newImsis is null, and then every IMSI below
            // is null too; a null snapshot also gives timestamp 0.
            si.valid = imsis != null;
            si.timestamp = snp != null ? snp.timestamp : 0;
            si.simCount = SimSubscriptionUtils.getSimCount(getContext());
            // Indexes 0 to 3 are slot 1 GSM, slot 1 CDMA, slot 2 GSM and slot 2 CDMA; an array of
            // length 2 leaves both slot-2 IMSIs null.
            si.slot1GsmImsi = imsi(imsis, 0);
            si.slot1CdmaImsi = imsi(imsis, 1);
            si.slot2GsmImsi = imsi(imsis, 2);
            si.slot2CdmaImsi = imsi(imsis, 3);
            deliver(pending.remove(req), si, null);
        }
        return true;
    }

    /**
     * Returns null for a null array or an index past its end, so short snapshots never throw.
     */
    static String imsi(String[] imsis, int i) {
        return imsis != null && i < imsis.length ? imsis[i] : null;
    }
}
