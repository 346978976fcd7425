/*
 * Turns incoming event objects into a single stored current record of pco name, pdn and priority,
 * and announces each change. postProcess picks a handler by the event's runtime type; most
 * handlers build a candidate PcoRecord and pass it to applyRecord, which decides whether to skip
 * it and otherwise hands it to enqueueRecord and flushPending for writing to the DbTable.
 * fetchRecord caches the current row in current until a flush clears loaded, and the flush then
 * sends RetryCommand and ReloadCommand requests so the cache is refilled and old rows are trimmed.
 * Changes are published through the StringPairStatus monitor and through submitted MessageParcel
 * and PcoChangeParcel objects.
 */
package com.htc.telecomm.pco2;

import android.os.Bundle;
import android.text.TextUtils;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.ApiCallRetained;
import com.htc.apputil2.DbTable;
import com.htc.apputil2.ServiceLink;
import com.htc.apputil2.cmd.RequestInfo;
import com.htc.apputil2.cmd.ServiceBase;
import com.htc.telecomm.FeatureFlags;
import com.htc.telecomm.HtcDefinition;
import com.htc.telecomm.status.ColonPairStatus;
import com.htc.telecomm.status.PoaStatus;
import com.htc.telecomm.status.StringPairStatus;
import com.htc.telecomm.parcel.CaptionParcel;
import com.htc.telecomm.parcel.CountParcel;
import com.htc.telecomm.parcel.ExpiryParcel;
import com.htc.telecomm.parcel.IndexParcel;
import com.htc.telecomm.parcel.MessageParcel;
import com.htc.telecomm.parcel.OptionalFlagParcel;
import com.htc.telecomm.parcel.PcoChangeParcel;
import com.htc.telecomm.parcel.ResyncParcel;
import com.htc.telecomm.parcel.SizeParcel;
import com.htc.telecomm.parcel.TitledPositionParcel;
import com.htc.telecomm.pco.PcoRecord;

import java.util.Date;
import java.util.LinkedList;

/**
 * The base class routes requests by the class arrays returned below; all state here is instance
 * state, so handlers rely on being called one at a time through the scheduler from
 * createScheduler.
 */
public class PcoUnsolicitedHandler extends ServiceBase {

    //Monitors
    private static Class[] extraClasses = new Class[] {
        StringPairStatus.class,
    };
    /**
     * Names that applyRecord handles with the pco-only skip rule; PCO0 has its own branch, and any
     * other non-empty name gets its priority cleared to null before it is enqueued.
     */
    private static final String[] pcoNames = new String[] {
        "PCO2",
        "PCO3",
        "PCO4",
        "PCO5",
        "EMM7",
        "EMM8",
    };

    //Unsolicited
    private static Class[] observedClasses = new Class[] {
        ApiCallRetained.class,
        TitledPositionParcel.class,
        SizeParcel.class,
        OptionalFlagParcel.class,
        CountParcel.class,
        ExpiryParcel.class,
        IndexParcel.class,
        CaptionParcel.class,
        ResyncParcel.class,
        RetryCommand.class,
        ReloadCommand.class,
    };

    /**
     * Created lazily by newTask and then reused for every load, update, insert and trim.
     */
    private DbTable store;
    /**
     * Work queue used only inside flushPending; it is cleared at the end of every flush, so it is
     * normally empty between requests.
     */
    private LinkedList pending;
    /**
     * Cached result of fetchRecord; it is only meaningful while loaded is true.
     */
    private PcoRecord current;
    /**
     * loaded is set by a successful fetchRecord and cleared by flushPending; resyncPending is set
     * by handleResync and consumed by handleServer.
     */
    private boolean loaded, resyncPending;

    /**
     * Besides naming the service, this string is the table moniker in newTask and the tag passed
     * with provider reads and writes.
     */
    @Override
    public String describe() {
        return "TcScPcoUnsl";
    }

    /**
     * When hooking, no optional classes are requested, so none of the event types below reach
     * postProcess.
     */
    @Override
    public Class[] getOptionalClasses(boolean bHooking) {
        return bHooking? null: observedClasses;
    }

    @Override
    public Class[] getMonitorClasses() {
        return extraClasses;
    }

    /**
     * Creates the ColonPairStatus and PoaStatus monitors after the base result handling, since
     * they are not listed in the monitor classes and handleServer and handleNoSim read them.
     */
    @Override
    public void onResult(Object key, Object currVal) {
        super.onResult(key, currVal);
        getOrCreateMonitor(ColonPairStatus.class, (ApiCall) null);
        getOrCreateMonitor(PoaStatus.class, (ApiCall) null);
    }

    /**
     * Returns null when the owner is missing, for example before the service is attached.
     */
    @Override
    public ServiceLink createScheduler() {
        TelecommClient serv = (TelecommClient) getOwner();
        return serv == null? null: serv.getAlternateDispatcher();
    }

    /**
     * Accepts every request without work; all handling happens in postProcess.
     */
    @Override
    public boolean handleRequest(ApiCall r, RequestInfo d) {
        return true;
    }

    /**
     * Each branch returns the time it spent in ms, which is appended to the log when positive; the
     * method returns false in every case.
     */
    @Override
    public boolean postProcess(ApiCall r, RequestInfo d) {
        long time = 0;

        if (r instanceof ApiCallRetained) { //boot
            time = enqueue(r, d);
        }
        else if (r instanceof TitledPositionParcel) { //modem
            time = applyMonitor(r, d);
        }
        else if (r instanceof SizeParcel) { //emm
            time = handleEmm(r, d);
        }
        else if (r instanceof OptionalFlagParcel) { //cold-sim
            time = handleColdSim(r, d);
        }
        else if (r instanceof CountParcel) { //pco
            // Only counts 0, 2, 3 and 4 are handled; for any other count time stays 0 and nothing
            // is logged or stored.
            switch (((CountParcel) r).count) {
                case 0:
                    time = handleDelayedPco0(r, d); //pco0
                    break;
                case 2: case 3: case 4:
                    time = handleRecover(r, d); //pco2~4
                    break;
            }
        }
        else if (r instanceof ExpiryParcel) { //enforce
            time = handleEnforce(r, d);
        }
        else if (r instanceof StringPairStatus) { //reload
            time = handleReload(r, d);
        }
        else if (r instanceof IndexParcel) { //query
            time = handleQuery(r, d);
        }
        else if (r instanceof CaptionParcel) { //iccid-change
            time = handleIccidChange(r, d);
        }
        else if (r instanceof ReloadCommand) { //record removal
            time = handleRemove(r, d);
        }
        else if (r instanceof ColonPairStatus) { //server configuration
            time = handleServer(r, d);
        }
        else if (r instanceof PoaStatus) { //no-SIM
            time = handleNoSim(r, d);
        }
        else if (r instanceof ResyncParcel) { //resync
            time = handleResync(r, d);
        }
        else {
            // A RetryCommand is sent by flushPending after it clears loaded, so this call reloads
            // the cache from the table.
            if (r instanceof RetryCommand) {
                fetchRecord(r, d);
            }
        }

        // Handlers return 0 when they did nothing or when the clock read 0 at their start, which
        // suppresses the timing text.
        if (time > 0) {
            d.logBuffer.append(" takes ").append(time).append("ms");
        }
        return false;
    }

    /**
     * Boot path: announces the stored record as the starting value and, for most names, queues a
     * priority 3 record with pdn "reboot" stamped with the boot event time.
     */
    private long enqueue(ApiCall r, RequestInfo d) {
        final long sampleBegin = getElapsed();

        d.logBuffer.append(" boot ");
        PcoRecord state = fetchRecord(r, d);

        if (state != null) {
            if (state.pdn != null) {
                d.logBuffer.append(state.pdn).append('-');
            }
            d.logBuffer.append(state.pco);

            // With the feature off, the record is only logged and d.enabled is left unset.
            if (FeatureFlags.isPcoFeatureEnabled()) {
                MessageParcel req = new MessageParcel(r.getName());
                PcoRecord backup = null;

                //use record property
                req.starred = null;
                req.identifier = state.pco;
                req.owner = state.pdn;
                // A null priority is sent as 0; the event timestamp falls back to the elapsed time
                // read at the start when it is 0.
                req.created = state.priority != null? state.priority: 0;
                req.timestamp = r.timestamp != 0? r.timestamp: sampleBegin;

                // Records that match PCO3 or PCO5 are announced but get no reboot record.
                if (state.matches("PCO3", null) || state.matches("PCO5", null)) {
                    backup = null;
                }
                else if (TextUtils.isEmpty(state.pco)) {
                    req = null;
                    backup = null;
                }
                else {
                    // The backup keeps a null pco; timeAgo turns the event's age in ms into a
                    // Date, so an event 2000 ms old is stamped two seconds before now.
                    backup = new PcoRecord();
                    backup.priority = (long) 3;
                    backup.pdn = "reboot";
                    final long time = r.timestamp != 0? r.timestamp: sampleBegin;
                    backup.time = timeAgo(getElapsed() - time);
                }

                if (req != null) {
                    // The monitor is set to the stored name with no previous value before the
                    // message is submitted, so observers see the same value the message carries.
                    StringPairStatus mon = (StringPairStatus) findMonitor(StringPairStatus.class);

                    mon.toValue = req.identifier;
                    mon.fromValue = null;
                    updateMonitor(StringPairStatus.class, true, r);

                    submit(req);
                }

                d.enabled = true;

                if (backup != null) {
                    // The backup goes straight to enqueueRecord, bypassing applyRecord's skip
                    // rules and the recordChange announcement.
                    enqueueRecord(r, backup, d);
                }
            }
        }

        return getElapsed() - sampleBegin;
    }

    /**
     * Modem path: position n with title t becomes pco "PCO" + n and pdn t at priority 3; for
     * example position 2 with title "ims" gives PCO2/ims.
     */
    private long applyMonitor(ApiCall r, RequestInfo d) {
        final long sampleBegin = getElapsed();

        d.logBuffer.append(" modem ");
        TitledPositionParcel obj = (TitledPositionParcel) r;

        if (obj.title != null) {
            d.logBuffer.append(obj.title).append('-');
        }
        d.logBuffer.append("pco").append(obj.position);

        PcoRecord update = new PcoRecord();

        update.priority = (long) 3;
        update.pco = "PCO" + obj.position;
        update.pdn = obj.title;

        final long time = r.timestamp != 0? r.timestamp: sampleBegin;
        update.time = timeAgo(getElapsed() - time);

        if (FeatureFlags.isPcoFeatureEnabled()) {
            // Position 0 is not stored as a record; instead the current record id, or "init" when
            // there is none, is written to a provider field chosen by the title, and
            // handleDelayedPco0 later reads these fields back.
            if (obj.position == 0) {
                HtcDefinition.PROVIDER_FIELD_STATUS key = HtcDefinition.PROVIDER_FIELD_STATUS.PCO0_INTERNET_TIME;

                if (TextUtils.equals(obj.title, "ims")) {
                    key = HtcDefinition.PROVIDER_FIELD_STATUS.PCO0_IMS_TIME;
                }

                PcoRecord derived = fetchRecord(r, d);
                Long digits = derived == null? null: derived.id;
                String value = digits != null? digits.toString(): "init";
                ((TelecommClient) getOwner()).writeValue(key, value, update.time,
                    time, describe(), d);
            }
            else {
                // Non-zero positions go through applyRecord, which may skip the update if the
                // current record already has the same pco.
                update = applyRecord(r, time, update, d);
            }

            d.enabled = true;
        }

        d.logBuffer.append('(');
        // The age is measured from r.timestamp as is, so a zero timestamp logs the whole elapsed
        // time.
        d.logBuffer.append(getElapsed() - r.timestamp);
        d.logBuffer.append("ms ago)");

        return getElapsed() - sampleBegin;
    }

    /**
     * EMM path: height 7 or 8 becomes EMM7 or EMM8 with the width as pdn text; any other height is
     * only logged.
     */
    private long handleEmm(ApiCall r, RequestInfo d) {
        final long sampleBegin = getElapsed();

        d.logBuffer.append(" emm ");
        SizeParcel obj = (SizeParcel) r;

        if (obj.height != null) {
            appendNumber(d.logBuffer, obj.height);
        }
        if (obj.width != null) {
            d.logBuffer.append('/');
            appendNumber(d.logBuffer, obj.width);
        }

        if (FeatureFlags.isPcoFeatureEnabled()) {
            // The null check comes first because the comparisons unbox height.
            if (obj.height != null && (obj.height == 7 || obj.height == 8)) {
                PcoRecord update = new PcoRecord();

                update.priority = (long) 3;
                update.pco = obj.height == 7? "EMM7": "EMM8";
                if (obj.width != null) {
                    update.pdn = obj.width.toString();
                }

                final long time = r.timestamp != 0? r.timestamp: sampleBegin;
                update.time = timeAgo(getElapsed() - time);
                update = applyRecord(r, time, update, d);
            }

            d.enabled = true;
        }

        d.logBuffer.append('(');
        d.logBuffer.append(getElapsed() - r.timestamp);
        d.logBuffer.append("ms ago)");

        return getElapsed() - sampleBegin;
    }

    /**
     * A true flag stores EMM8 with pdn "SIM"; a null or false flag is only logged.
     */
    private long handleColdSim(ApiCall r, RequestInfo d) {
        final long sampleBegin = getElapsed();

        d.logBuffer.append(" cold SIM ");
        OptionalFlagParcel obj = (OptionalFlagParcel) r;
        Boolean normal = obj.flag;

        appendBoolean(d.logBuffer, normal);

        if (FeatureFlags.isPcoFeatureEnabled()) {
            if (normal != null && normal) {
                PcoRecord update = new PcoRecord();

                update.priority = (long) 3;
                update.pco = "EMM8";
                update.pdn = "SIM";

                final long time = r.timestamp != 0? r.timestamp: sampleBegin;
                update.time = timeAgo(getElapsed() - time);
                update = applyRecord(r, time, update, d);
            }

            d.enabled = true;
        }

        return getElapsed() - sampleBegin;
    }

    /**
     * Chooses between the stored ims and internet times written by applyMonitor for position 0 and
     * applies a PCO0 record stamped with the earlier of them.
     */
    private long handleDelayedPco0(ApiCall r, RequestInfo d) {
        final long sampleBegin = getElapsed();

        d.logBuffer.append(" delayed-pco0 ");
        PcoRecord update = new PcoRecord();

        update.priority = (long) 3;
        update.pco = "PCO0";
        update.pdn = null;

        if (FeatureFlags.isPcoFeatureEnabled()) {
            TelecommClient serv = (TelecommClient) getOwner();
            PcoRecord state = fetchRecord(r, d);
            Long first = state == null? null: state.id;
            Long imsTime = null, internetTime = null;

            RequestState result;

            // Each value is accepted only when there is no current record or its numeric value
            // equals the current record id, so times written under an older record are ignored.
            result = serv.createRequest(HtcDefinition.PROVIDER_FIELD_STATUS.PCO0_IMS_TIME, describe());
            if (result.error == null) {
                result.read(d.logBuffer, ", ims-time ");
                if (result.error == null) {
                    if (first == null || sameNumber(first, result.numericValue)) {
                        if (result.longValue != null) {
                            d.logBuffer.append(":x").append(Long.toHexString(result.longValue));
                        }
                        imsTime = result.longValue;
                    }
                }
            }

            result = serv.createRequest(HtcDefinition.PROVIDER_FIELD_STATUS.PCO0_INTERNET_TIME, describe());
            if (result.error == null) {
                result.read(d.logBuffer, ", internet-time ");
                if (result.error == null) {
                    if (first == null || sameNumber(first, result.numericValue)) {
                        if (result.longValue != null) {
                            d.logBuffer.append(":x").append(Long.toHexString(result.longValue));
                        }
                        internetTime = result.longValue;
                    }
                }
            }

            // If neither time was accepted, no record is applied at all.
            if (imsTime != null || internetTime != null) {
                // Example: ims 500 and internet 800 gives pdn "ims" and time 500; ims null and
                // internet 800 leaves pdn null and uses 800.
                if (imsTime != null && (internetTime == null || imsTime < internetTime)) {
                    update.pdn = "ims";
                }
                else {
                    // imsTime is reused to hold the chosen time from here on.
                    imsTime = internetTime;
                }

                final long time = r.timestamp != 0? r.timestamp: sampleBegin;
                // imsTime cannot be null at this point, since one of the two times was accepted,
                // so the event time fallback is not reached.
                long priorityTime = imsTime != null? imsTime: time;
                update.time = timeAgo(getElapsed() - priorityTime);
                update = applyRecord(r, priorityTime, update, d);
            }
        }

        d.enabled = true;

        d.logBuffer.append('(');
        d.logBuffer.append(getElapsed() - r.timestamp);
        d.logBuffer.append("ms ago)");

        return getElapsed() - sampleBegin;
    }

    /**
     * Applies PCO2, PCO3 or PCO4 from the count only when there is no record or the current record
     * is PCO5 at priority 1; otherwise the event is logged as ignored.
     */
    private long handleRecover(ApiCall r, RequestInfo d) {
        final long sampleBegin = getElapsed();

        d.logBuffer.append(" recover ");
        CountParcel obj = (CountParcel) r;
        final int count = obj.count;
        PcoRecord state = fetchRecord(r, d);

        d.logBuffer.append(state).append(" -> ").append(count);

        // && binds tighter than ||, so this reads as state == null || (PCO5 && priority 1).
        if (state == null || TextUtils.equals(state.pco, "PCO5")
            && sameNumber(state.priority, (long) 1)) {
            PcoRecord update = new PcoRecord();

            update.priority = (long) 3;
            update.pco = "PCO" + count;
            update.pdn = null;

            final long time = r.timestamp != 0? r.timestamp: sampleBegin;
            update.time = timeAgo(getElapsed() - time);
            update = applyRecord(r, time, update, d);
            d.enabled = true;
        }
        else {
            d.logBuffer.append(" ignore");
        }

        return getElapsed() - sampleBegin;
    }

    /**
     * Copies expiry, token and kind into priority, pco and pdn; a null expiry later becomes
     * priority 3 in applyRecord.
     */
    private long handleEnforce(ApiCall r, RequestInfo d) {
        final long sampleBegin = getElapsed();

        d.logBuffer.append(" enforce");
        PcoRecord state = new PcoRecord();

        state.priority = ((ExpiryParcel) r).expiry;
        state.pco = ((ExpiryParcel) r).token;
        state.pdn = ((ExpiryParcel) r).kind;

        final long time = r.timestamp != 0? r.timestamp: sampleBegin;
        state.time = timeAgo(getElapsed() - time);

        if (FeatureFlags.isPcoFeatureEnabled()) {
            state = applyRecord(r, time, state, d);
        }

        // A zero start time is treated as no timing and reports 0.
        return sampleBegin == 0? 0: getElapsed() - sampleBegin;
    }

    /**
     * Publishes the stored pco name only while the monitor reports no validity yet, so later
     * reload events leave an initialised monitor alone.
     */
    private long handleReload(ApiCall r, RequestInfo d) {
        final long sampleBegin = getElapsed();

        StringPairStatus mon = (StringPairStatus) findMonitor(StringPairStatus.class);

        if (mon.isValid() == null) {
            d.logBuffer.append(" reload ");
            PcoRecord state = fetchRecord(r, d);

            mon.toValue = state == null? null: state.pco;
            mon.fromValue = null;
            updateMonitor(StringPairStatus.class, true, r);
        }

        return sampleBegin == 0? 0: getElapsed() - sampleBegin;
    }

    /**
     * The cached record, possibly null, is delivered back to the requester with no extras.
     */
    private long handleQuery(ApiCall r, RequestInfo d) {
        final long sampleBegin = getElapsed();

        d.logBuffer.append(" query: ");
        PcoRecord state = fetchRecord(r, d);
        d.logBuffer.append(state);
        deliver(r, (Object) state, (Bundle) null);

        return sampleBegin == 0? 0: getElapsed() - sampleBegin;
    }

    /**
     * The flag stays set until handleServer sees the default configuration with a non-empty first
     * value, so it can outlive this call.
     */
    private long handleResync(ApiCall r, RequestInfo d) {
        final long sampleBegin = getElapsed();

        resyncPending = true;
        handleServer(r, d);

        return sampleBegin == 0? 0: getElapsed() - sampleBegin;
    }

    /**
     * An empty caption returns 0 without logging; otherwise the current record is replaced by PCO0
     * at priority 3.
     */
    private long handleIccidChange(ApiCall r, RequestInfo d) {
        long sampleBegin = getElapsed();

        if (!TextUtils.isEmpty(((CaptionParcel) r).caption)) {
            d.logBuffer.append(" iccid change: ");
            PcoRecord state = fetchRecord(r, d);
            d.logBuffer.append(state);

            if (state != null) {
                Date date = timeAgo(getElapsed() - r.timestamp);

                // Records above priority 3 are first rewritten at priority 0 so that they drop
                // below the reset record.
                if (state.priority != null && state.priority > 3) {
                    PcoRecord removal = new PcoRecord();
                    removal.pco = state.pco;
                    removal.pdn = state.pdn;
                    removal.priority = (long) 0;
                    removal.time = state.time;
                    enqueueRecord(r, removal, d);
                }

                PcoRecord reset = new PcoRecord();
                reset.pco = "PCO0";
                reset.pdn = null;
                reset.priority = (long) 3;
                reset.time = date;

                // The change is announced before enqueueing because state still holds the previous
                // values, while the flush clears the cache.
                recordChange(state.pco, state.pdn, state.priority, reset.pco, reset.pdn, reset.priority,
                    true, getElapsed(), r);
                enqueueRecord(r, reset, d);
                d.enabled = true;
            }
        }
        else {
            sampleBegin = 0;
        }

        return sampleBegin == 0? 0: getElapsed() - sampleBegin;
    }

    /**
     * Only acts when the PoaStatus monitor is valid; it adds or removes a pseudo record with a
     * null pco and pdn "no-SIM".
     */
    private long handleNoSim(ApiCall r, RequestInfo d) {
        final long sampleBegin = getElapsed();

        PoaStatus mon = (PoaStatus) findMonitor(PoaStatus.class);

        if (sameBoolean(mon.isValid(), Boolean.TRUE)) {
            PcoRecord state;
            PcoRecord update = new PcoRecord();

            state = fetchRecord(r, d);
            update.pco = null; //use non-null pdn to represent pseudo
            update.pdn = "no-SIM";

            // With no pseudo record yet, one is added at priority 10 only when the monitor reports
            // enabled as false.
            if (state == null || !TextUtils.isEmpty(state.pco)
                || !TextUtils.equals(state.pdn, "no-SIM")) { //no pseudo record yet
                if (sameBoolean(mon.enabled, Boolean.FALSE)) {
                    d.logBuffer.append("no SIM");
                    update.priority = (long) 10;
                    update.time = new Date();
                    recordChange(state == null? null: state.pco, state == null? null: state.pdn,
                        state == null? null: state.priority,
                        update.pco, update.pdn, update.priority,
                        true, getElapsed(), r);
                    enqueueRecord(r, update, d);
                    d.enabled = true;
                }
            }
            else { //pseudo already enqueued for no-sim
                if (state != null && TextUtils.isEmpty(state.pco)
                    && TextUtils.equals(state.pdn, "no-SIM")
                    && sameNumber(state.priority, (long) 10) && sameBoolean(mon.enabled,
                    Boolean.TRUE)) {
                    // With the pseudo record current at priority 10 and the monitor enabled, it is
                    // enqueued again with a null priority, and the record read afterwards is
                    // announced as the new value.
                    d.logBuffer.append("has SIM");
                    update.pco = state.pco;
                    update.priority = null;
                    update.time = state.time;
                    enqueueRecord(r, update, d);
                    // flushPending cleared loaded, so this read comes from the table after the
                    // write.
                    PcoRecord latest = fetchRecord(r, d);
                    recordChange(state.pco, state.pdn, state.priority,
                        latest == null? null: latest.pco, latest == null? null: latest.pdn,
                        latest == null? null: latest.priority,
                        true, r.timestamp, r);
                    d.enabled = true;
                }
            }
        }

        return sampleBegin == 0? 0: getElapsed() - sampleBegin;
    }

    /**
     * Reads the server configuration monitor, creating it on demand; when it is valid, the
     * non-empty first and empty second values select the configured case.
     */
    private long handleServer(ApiCall r, RequestInfo d) {
        final long sampleBegin = getElapsed();

        ColonPairStatus mon = (ColonPairStatus) getOrCreateMonitor(ColonPairStatus.class, r);

        if (sameBoolean(mon.isValid(), Boolean.TRUE)) {
            PcoRecord state = fetchRecord(r, d);

            d.logBuffer.append(" server ");
            if (!TextUtils.isEmpty(mon.first) && TextUtils.isEmpty(mon.second)) {
                d.logBuffer.append("configured ");
                if (isDebug()) {
                    d.logBuffer.append('[').append(state).append(']');
                }

                // Configured: PCO5 at priority 7 is applied unless the current record is already
                // PCO5 with a priority above 3.
                if (state == null || state.priority == null || state.priority <= 3
                    || !TextUtils.equals(state.pco,
                    "PCO5")) {
                    PcoRecord update = new PcoRecord();

                    update.priority = (long) 7;
                    update.pco = "PCO5";
                    update.pdn = null;
                    update.time = new Date();
                    update = applyRecord(r, getElapsed(), update, d);
                }
            }
            else {
                d.logBuffer.append("default");
                if (!TextUtils.isEmpty(mon.second)) {
                    d.logBuffer.append(' ').append(mon.second);
                }
                if (isDebug()) {
                    d.logBuffer.append(" [").append(state).append(']');
                    d.logBuffer.append(' ').append(mon.first);
                }

                PcoRecord update = null;

                // On a pending resync, PCO0 is first applied at priority 7 when the current
                // priority is not 1, then the same record at priority 1 is applied below.
                if (resyncPending && !TextUtils.isEmpty(mon.first)) {
                    resyncPending = false;
                    update = new PcoRecord();
                    update.pco = "PCO0";
                    update.pdn = null;
                    update.time = new Date();

                    if (state != null && state.priority != (long) 1) {
                        update.priority = (long) 7;
                        applyRecord(r, r.timestamp, update, d);
                    }

                    update.priority = (long) 1;
                }
                else if (state != null && TextUtils.equals(state.pco, "PCO5")
                    && state.priority == (long) 7) {
                    update = new PcoRecord();
                    update.priority = (long) 1;
                    update.pco = state.pco;
                    update.pdn = state.pdn;
                    update.time = state.time;
                }

                if (update != null) {
                    d.logBuffer.append(" -> ").append(update);
                    update = applyRecord(r, r.timestamp, update, d);
                }
            }
        }

        return sampleBegin == 0? 0: getElapsed() - sampleBegin;
    }

    /**
     * Returns the shared table, building it on first use from the PcoRecord class and the
     * describe() name.
     */
    private DbTable newTask() {
        if (store == null) {
            final String moniker = describe();
            store = new DbTable(PcoRecord.class, moniker);
        }

        return store;
    }

    /**
     * Loads once per cache cycle and takes the first row of the list; on failure loaded stays
     * false so the next call retries, the first error is kept in d, and the previous current is
     * returned.
     */
    private PcoRecord fetchRecord(ApiCall r, RequestInfo d) {
        if (!loaded) {
            try {
                DbTable key = newTask();
                LinkedList list = PcoRecord.loadList(this, key, true);

                if (list != null && list.size() > 0) { //single
                    current = (PcoRecord) list.getFirst();
                }
                else { //none
                    current = null;
                }

                loaded = true;
            }
            catch (Throwable e) {
                if (d.error == null) {
                    d.error = e;
                }
            }
        }

        return current;
    }

    /**
     * Returns null when obj is null, otherwise the flush result; every add is flushed right away.
     */
    private Boolean enqueueRecord(ApiCall r, PcoRecord obj, RequestInfo d) {
        Boolean b = null;

        if (obj != null) {
            if (pending == null) {
                pending = new LinkedList();
            }

            pending.add(obj);
            b = flushPending(r, d);
        }

        return b;
    }

    /**
     * Returns true when b exists and a does not, or when the two differ in pco or pdn (or share a
     * priority) and a.priority is null or no higher than b.priority. Example: a PCO5 at 7 and b
     * PCO0 at 1 gives false.
     */
    private boolean needsUpdate(PcoRecord a, PcoRecord b) {
        boolean yes = false;

        if (b != null) {
            if (a != null) {
                if (!TextUtils.equals(a.pco, b.pco) || !TextUtils.equals(a.pdn, b.pdn)
                    || sameNumber(a.priority, b.priority)) {
                    if (a.priority == null) {
                        yes = true;
                    }
                    else if (b.priority != null && a.priority <= b.priority) {
                        yes = true;
                    }
                }
            }
            else {
                yes = true;
            }
        }

        return yes;
    }

    /**
     * Writes the head of the queue: if needsUpdate is false, the head overwrites the current row;
     * otherwise all queued records are inserted as new rows.
     */
    private Boolean flushPending(ApiCall r, RequestInfo d) {
        Boolean b = null;

        if (pending != null && pending.size() > 0) {
            b = true;

            PcoRecord state = fetchRecord(r, d);
            PcoRecord head = (PcoRecord) pending.getFirst();
            Integer rel = null;

            // A false result implies state is non-null, because needsUpdate returns true for a
            // null first argument, so the later state accesses are reached only with a record.
            if (!needsUpdate(state, head)) {
                // The head takes the current row's id so updateRecord replaces that row instead of
                // adding one.
                head.id = state == null? null: state.id;

                try {
                    PcoRecord.updateRecord(this, newTask(), head);
                }
                catch (Throwable e) {
                    d.error = e;
                }

                pending.removeFirst();

                // With the old record at priority 1, or only its priority changing, the old record
                // is not kept.
                if (sameNumber(state.priority, (long) 1)) {
                    rel = 0;
                }
                else if (TextUtils.equals(state.pco, head.pco) && TextUtils.equals(state.pdn, head.pdn)
                    && !sameNumber(state.priority, head.priority)) {
                    rel = 0;
                }
                else {
                    // Otherwise the old record is put back as a new row (id cleared) before the
                    // first queued record it needsUpdate against; rel marks where logging starts.
                    for (int i = 0; state.id != null && i < pending.size(); ++i) {
                        PcoRecord next = (PcoRecord) pending.get(i);

                        if (needsUpdate(state, next)) {
                            state.id = null;
                            pending.add(i, state);
                            rel = i + 1;
                            i = pending.size();
                        }
                    }

                    // If no queued record matched, the old record goes to the end and b becomes
                    // false, which skips the change announcement.
                    if (state.id != null) {
                        state.id = null;
                        pending.add(state);
                        b = false;
                    }

                    head = state;
                }
            }
            else {
                rel = 0;
                head = state;
            }

            try {
                // Inserts whatever is left in the queue; the head was removed from it when it
                // overwrote the current row.
                PcoRecord.insertAll(this, newTask(), pending);
            }
            catch (Throwable e) {
                d.error = e;
            }

            // Logs the head followed by the queued entries from rel onward.
            if (rel != null) {
                StringBuilder out = null;

                for (int i = rel; i < pending.size(); ++i) {
                    if (out == null) {
                        out = new StringBuilder();
                    }
                    out.append(" -> ").append(pending.get(i));
                }

                if (out != null) {
                    d.logBuffer.append(": ").append(head).append(out.toString());
                }
            }

            pending.clear();

            if (b) {
                submit(new PcoChangeParcel(r.getName()));
            }

            // Clears the cache so the RetryCommand below makes fetchRecord read the new table
            // contents.
            loaded = false;

            sendRequest((ApiCall) new RetryCommand(r.getName()), (ServiceBase) null);
            // The ReloadCommand reaches handleRemove, which trims old rows after each flush.
            sendRequest(new ReloadCommand(r.getName() + "d."), null);
        }

        return b;
    }

    /**
     * Logs the ids returned by trimOldRecords; a null result or a failure reports 0.
     */
    private long handleRemove(ApiCall r, RequestInfo d) {
        long sampleBegin = getElapsed();

        Long[] erased = null;

        try {
            erased = PcoRecord.trimOldRecords(this, newTask());
        }
        catch (Throwable e) {
            if (d.error == null) {
                d.error = e;
            }
        }

        if (erased != null) {
            d.logBuffer.append(" remove ").append(erased.length).append(" records:");
            for ( final Long key: erased ) {
                d.logBuffer.append(' ').append(key);
            }
        }
        else {
            sampleBegin = 0;
        }

        return sampleBegin == 0? 0: getElapsed() - sampleBegin;
    }

    /**
     * Defaults the priority to 3, decides whether the record repeats the current one, and enqueues
     * and announces it when it does not.
     */
    private PcoRecord applyRecord(ApiCall r, long time, PcoRecord record, RequestInfo d) {
        if (record.priority == null) {
            record.priority = (long) 3;
        }

        boolean skip = false;
        PcoRecord effective = null;
        Boolean successful;

        // PCO0 is skipped only when the current record has the same pco and pdn, neither priority
        // is 1, and the new priority is not 7.
        if (TextUtils.equals(record.pco, "PCO0")) {
            effective = fetchRecord(r, d);
            if (effective != null) {
                if (record.priority != (long) 1) {
                    if (effective.priority == (long) 1) {
                        skip = false;
                    }
                    else {
                        // Priority 7 logs "silent ignore" but leaves skip false, so the record is
                        // still enqueued.
                        if (record.priority != (long) 7) {
                            skip = TextUtils.equals(effective.pco, record.pco)
                                && TextUtils.equals(effective.pdn, record.pdn);
                        }
                        else {
                            d.logBuffer.append(" silent ignore");
                        }
                    }
                }
            }
        }
        else if (indexOf(record.pco, pcoNames) == null) {
            if (!TextUtils.isEmpty(record.pco)) {
                record.priority = null;
            }
        }
        else {
            effective = fetchRecord(r, d);
            if (effective != null) {
                if (record.priority != (long) 1) {
                    if (effective.priority == (long) 1) {
                        skip = false;
                    }
                    else {
                        if (record.priority != (long) 7) {
                            // Names in pcoNames compare only pco, so PCO2/ims is skipped over a
                            // current PCO2/internet at priority 3.
                            skip = TextUtils.equals(effective.pco, record.pco);
                        }
                        else {
                            d.logBuffer.append(" silent ignore");
                        }
                    }
                }
            }
        }

        if (!skip) {
            successful = enqueueRecord(r, record, d);
            // The change is announced only when the flush reported true, not when the old record
            // was appended after it.
            if (sameBoolean(successful, true)) {
                recordChange(effective == null? null: effective.pco,
                    effective == null? null: effective.pdn,
                    effective == null? null: effective.priority,
                    record.pco, record.pdn, record.priority,
                    !skip, time, r);
            }
        }

        return skip? null: record;
    }

    /**
     * Sets the monitor's from and to values, then submits a message with both triples; null
     * priorities are sent as 0 and outgoing is carried as starred.
     */
    private void recordChange(String prevPco, String prevPdn, Long prevPriority, String currPco,
        String currPdn, Long currPriority, Boolean outgoing, long time, ApiCall r) {
        StringPairStatus mon = (StringPairStatus) findMonitor(StringPairStatus.class);

        mon.toValue = currPco;
        mon.fromValue = prevPco;
        updateMonitor(StringPairStatus.class, true, r);

        MessageParcel req = new MessageParcel(r.getName());

        req.starred = outgoing;
        req.identifier = currPco;
        req.owner = currPdn;
        req.created = currPriority != null? currPriority: 0;
        req.body = prevPco;
        req.subject = prevPdn;
        req.modified = prevPriority != null? prevPriority: 0;
        req.timestamp = time;

        submit(req);
    }
}
