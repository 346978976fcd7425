/*
 * Answers each CacheQuery by submitting an ImsiNotify with the same name, timestamp and timeMs,
 * and records the pair in pending. When that ImsiNotify returns, its SimInfo is combined with the
 * live slot count, subscription ids and TelephonyManager into one SimRecord per slot. The record
 * array is then delivered to the original CacheQuery. The pending map is the only state, and
 * canFinish also reads it.
 */
package com.htc.telecomm.simcache;

import android.content.Context;
import android.telephony.TelephonyManager;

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
 * Answers the CacheQuery that SimStateHandler posts with one SimRecord per SIM slot: the slot's
 * subscription and state from the host's telephony, its IMSIs from the SimInfo that an ImsiNotify
 * to SimInfoQuery brings back.
 */
public class SimQueryTask extends ServiceBase {
    private static final Class[] requestClasses = { CacheQuery.class };
    private static final Class[] replyClasses = { ImsiNotify.class };
    /**
     * Identity keys, so only the ImsiNotify object submitted here is recognised when it comes
     * back.
     */
    private final Map<ApiCall, CacheQuery> pending = Collections.synchronizedMap(new IdentityHashMap<>());

    @Override
    public String describe() {
        return "TcScSimQuery";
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

    @Override
    public boolean handleRequest(ApiCall req, RequestInfo info) {
        return true;
    }

    /** The service may stop only once every asked ImsiNotify has come back. */
    @Override
    public boolean canFinish() {
        return pending.isEmpty();
    }

    @Override
    public boolean postProcess(ApiCall req, RequestInfo info) {
        if (req instanceof CacheQuery) {
            ImsiNotify n = new ImsiNotify(req.getName());
            n.timestamp = req.timestamp;
            n.timeMs = ((CacheQuery)req).timeMs;
            pending.put(n, (CacheQuery)req);
            submit(n);
        } else if (req instanceof ImsiNotify && pending.containsKey(req)) {
            SimInfo si = (SimInfo)req.getResult();
            Context ctx = getContext();
            Integer count = SimSubscriptionUtils.getSimCount(ctx);
            // A null SIM count is treated as one slot, so at least one record is always delivered.
            int slots = count != null ? count : 1;
            Long[] subIds = SimSubscriptionUtils.getSubIds(ctx, req, slots);
            TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
            SimRecord[] records = new SimRecord[slots];
            for (int i = 0; i < slots; i++) {
                SimRecord r = records[i] = new SimRecord();
                r.slotIndex = i;
                r.timestamp = si != null ? si.timestamp : 0;
                // With no SimInfo back, each record gets timestamp 0, valid FALSE and null IMSIs.
                r.valid = si != null ? si.valid : Boolean.FALSE;
                // subIds may be null or shorter than slots, and those slots get a null subId.
                Long subId = subIds != null && i < subIds.length ? subIds[i] : null;
                r.subId = subId != null ? subId.intValue() : null;
                if (si != null) {
                    // Slot 0 takes the slot-1 IMSIs, and every other slot index takes the slot-2
                    // ones.
                    r.gsmImsi = i == 0 ? si.slot1GsmImsi : si.slot2GsmImsi;
                    r.cdmaImsi = i == 0 ? si.slot1CdmaImsi : si.slot2CdmaImsi;
                }
                // Without a TelephonyManager, simState and operator stay unset on every record.
                if (tm != null) {
                    r.simState = tm.getSimState(i);
                    // The slot's own manager needs API 24; without one the default subscription's is read.
                    TelephonyManager slotTm = subId != null && SimSubscriptionUtils.getApiLevel() >= 24 ? tm.createForSubscriptionId(subId.intValue()) : null;
                    r.operator = (slotTm != null ? slotTm : tm).getSimOperator();
                }
            }
            // The CacheQuery is removed as it is answered, so the map empties once every
            // ImsiNotify has returned.
            deliver(pending.remove(req), records, null);
        }
        return true;
    }
}
