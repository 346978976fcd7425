/*
 * Runs a persisted provisioning state machine whose current record is a PcoPoaRecord with state,
 * subState and detail parts. postProcess dispatches each incoming request by its runtime type to
 * one handler. Each handler reads the current record through loadState, may submit follow-up
 * requests or launch the setup UI, and writes a new record through saveState. saveState mirrors
 * the record into the TripleStringStatus monitor and queues a CallRequest that trims stored
 * states. Server replies are also stored as PcoPacket rows through saveRecord, which queues a
 * ReloadRequest to prune them. The fields lastPcoCode and timerActive, set when PCO packets
 * arrive, decide whether later lookups may run.
 */
package com.htc.telecomm.pco2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.ApiCallRetained;
import com.htc.apputil2.DbTable;
import com.htc.apputil2.IntentForwarder;
import com.htc.apputil2.LogDateFormatter;
import com.htc.apputil2.ReflectionUtil;
import com.htc.apputil2.ServiceLink;
import com.htc.apputil2.TelephonyInfoProvider;
import com.htc.apputil2.cmd.RequestInfo;
import com.htc.apputil2.cmd.ServiceBase;
import com.htc.telecomm.FeatureFlags;
import com.htc.telecomm.HtcDefinition;
import com.htc.telecomm.PcoTimerId;
import com.htc.telecomm.PopupKind;
import com.htc.telecomm.fake.CallEvent;
import com.htc.telecomm.fake.FakeLongResult;
import com.htc.telecomm.parcel.ActiveParcel;
import com.htc.telecomm.parcel.BootTimeRequest;
import com.htc.telecomm.parcel.ClearFailureEvent;
import com.htc.telecomm.parcel.CodeLabelParcel;
import com.htc.telecomm.parcel.IccReaction;
import com.htc.telecomm.parcel.IndexParcel;
import com.htc.telecomm.parcel.LookupRequest;
import com.htc.telecomm.parcel.LookupResponse;
import com.htc.telecomm.parcel.MessageParcel;
import com.htc.telecomm.parcel.NameData;
import com.htc.telecomm.parcel.OperatorNumberParcel;
import com.htc.telecomm.parcel.PcoUpdateNotice;
import com.htc.telecomm.parcel.RefreshRequest;
import com.htc.telecomm.parcel.ContactParcelBq;
import com.htc.telecomm.parcel.ReleaseResponse;
import com.htc.telecomm.parcel.RenewRequest;
import com.htc.telecomm.parcel.RoamingSignaling;
import com.htc.telecomm.parcel.SimEvent;
import com.htc.telecomm.parcel.StateQuery;
import com.htc.telecomm.parcel.SystemServiceState;
import com.htc.telecomm.parcel.TagParcel;
import com.htc.telecomm.parcel.TextOnlyParcel;
import com.htc.telecomm.parcel.TextParcel;
import com.htc.telecomm.parcel.UserInputParcel;
import com.htc.telecomm.parcel.ContactParcelBo;
import com.htc.telecomm.parcel.ValidationResult;
import com.htc.telecomm.pco.PcoPacket;
import com.htc.telecomm.pco.PcoPoaRecord;
import com.htc.telecomm.pco.PcoRecord;
import com.htc.telecomm.status.BooleanStatus;
import com.htc.telecomm.status.TripleStringStatus;

import java.util.Date;
import java.util.LinkedList;

/**
 * Works as a ServiceBase command handler. The fields cache the last state read from the database,
 * the latest packet correlation id and the latest PCO code. They persist across requests, so
 * handlers must invalidate the caches (stateLoaded, recordCached) when the stored data may have
 * changed elsewhere.
 */
public class PcoCallHandler extends ServiceBase {
    /**
     * The three arrays are filled in the static block. getOptionalClasses returns one of the first
     * two depending on the restricted flag, and getMonitorClasses returns the third.
     */
    private static Class[] supportedClassesTrue;
    private static Class[] supportedClassesFalse;
    private static Class[] optionalClasses;
    /**
     * Set from the identifier of the last PCO packet in enqueue, or from a PcoRecord in
     * handleRemoveFailure. handleLookup and handleRemoveFailure compare it with "PCO5" once
     * timerActive is true.
     */
    private String lastPcoCode;
    /**
     * Set from the packet owner in enqueue or the record pdn in handleRemoveFailure. In the shown
     * code it is only written and logged.
     */
    private String lastPcoCause;
    /**
     * Set to true whenever a PCO code is recorded, and not set back to false anywhere in this
     * class. From then on, lookups run only while lastPcoCode equals "PCO5".
     */
    private boolean timerActive;
    /**
     * Cache of the first record returned by PcoPoaRecord.queryList. It is valid only while
     * stateLoaded is true, or just after saveState has assigned it.
     */
    private PcoPoaRecord currentState;
    /**
     * When false, the next loadState queries the database again. saveState, CallEvent,
     * handleUserInput and handleActivate clear it so they do not act on stale data.
     */
    private boolean stateLoaded;
    /**
     * Created lazily by initMonitors and keyed by describe(). It holds PcoPoaRecord rows.
     */
    private DbTable stateStore;
    /**
     * Created on first use by getDeviceId with the service context.
     */
    private TelephonyInfoProvider deviceIdHelper;
    /**
     * The correlation id of the newest PcoPacket. It goes into the email field of the validate and
     * release requests.
     */
    private String cachedRecordId;
    /**
     * True once cachedRecordId has been filled, either from saveRecord with a non-null correlation
     * or from the first non-null record found by getLatestRecordId.
     */
    private boolean recordCached;
    /**
     * Created lazily by getRecordStore. It holds PcoPacket rows, separate from the state table.
     */
    private DbTable recordStore;

    @Override
    public String describe() {
        return "TcScPco";
    }
    @Override
    public Class[] getOptionalClasses(boolean forRestrictedRequest) {
        // Restricted requests get the five response and reply types (IndexParcel, LookupRequest,
        // BootTimeRequest, ContactParcelBo, ContactParcelBq). Every other request gets the larger
        // list.
        return (forRestrictedRequest ? PcoCallHandler.supportedClassesFalse : PcoCallHandler.supportedClassesTrue);
    }
    @Override
    public Class[] getMonitorClasses() {
        // Only TripleStringStatus is monitored. It carries state, subState and detail in its mcc,
        // mnc and plmn fields.
        return optionalClasses;
    }
    @Override
    public void onResult(Object id, Object result) {
        // After the base class has handled the result, this makes sure a BooleanStatus monitor
        // exists. handleCall reads that monitor and expects it to be present.
        super.onResult(id, result);
        this.getOrCreateMonitor(BooleanStatus.class, (ApiCall)null);
    }
    @Override
    public ServiceLink createScheduler() {
        // Returns null when there is no owning client. Otherwise it returns the owner's alternate
        // dispatcher.
        TelecommClient tc = (TelecommClient)this.getOwner();
        return tc != null ? tc.getAlternateDispatcher() : null;
    }
    @Override
    public boolean handleRequest(ApiCall request, RequestInfo info) {
        // Every request is accepted at this stage, and all state work is done in postProcess.
        return true;
    }
    @Override
    public boolean postProcess(ApiCall request, RequestInfo info) {
        // Holds the milliseconds the chosen handler reports. Handlers return 0 when they skipped
        // their work, which keeps the timing out of the log.
        long start;
        // The instanceof chain is tested top to bottom, so a request matching several listed types
        // goes only to the first matching branch. Reordering the branches changes the routing.
        if (request instanceof ApiCallRetained) {
            // A retained call resets any stored state that is not idle to a fresh idle record,
            // stamped with this process uid and the current wall time.
            PcoPoaRecord oldState = this.loadState(info);
            if (oldState != null && !oldState.matches("idle", null, null)) {
                PcoPoaRecord newState = new PcoPoaRecord();
                newState.uid = (long)Process.myUid();
                newState.state = "idle";
                newState.time = new Date();
                info.logBuffer.append(" clear: ").append(oldState);
                this.saveState(request, newState, info);
            }
            start = 0L;
        } else if (request instanceof CallEvent) {
            // Clears the cache before the long-result helper runs, so the next handler reads the
            // state again from the database.
            this.stateLoaded = false;
            start = FakeLongResult.getLongResult((TelecommClient)this.getOwner(), this.describe(), info);
        } else if (request instanceof MessageParcel) {
            start = this.enqueue(request, info);
        } else if (request instanceof RenewRequest) {
            start = this.applyMonitor(request, info);
        } else if (request instanceof TextOnlyParcel) {
            start = this.handleLookup(request, info);
        } else if (request instanceof IndexParcel) {
            start = this.handleRemoveFailure(request, info);
        } else if (request instanceof LookupRequest) {
            start = this.handleOrderLookup(request, info);
        } else if (request instanceof BootTimeRequest) {
            start = this.handleBoot(request, info);
        } else if (request instanceof ActiveParcel) {
            start = this.handleAuthenticate(request, info);
        } else if (request instanceof UserInputParcel) {
            start = this.handleUserInput(request, info);
        } else if (request instanceof ContactParcelBo) {
            start = this.handleValidate(request, info);
        } else if (request instanceof RoamingSignaling) {
            start = this.handleActivate(request, info);
        } else if (request instanceof ContactParcelBq) {
            start = this.handleRelease(request, info);
        } else if (request instanceof TagParcel) {
            start = this.handleModemReset(request, info);
        } else if (request instanceof SystemServiceState) {
            start = this.handleModemOff(request, info);
        } else if (request instanceof CodeLabelParcel) {
            start = this.handleSimRefresh(request, info);
        } else if (request instanceof PcoRequest) {
            start = this.handleActivateTimeout(request, info);
        } else if (request instanceof SimEvent) {
            start = this.handleSimState(request, info);
        } else if (request instanceof OperatorNumberParcel) {
            start = this.handleUiQuery(request, info);
        } else if (request instanceof TripleStringStatus) {
            start = this.handleReload(request, info);
        } else if (request instanceof ClearFailureEvent) {
            // The failure-clear event is passed on as an IndexParcel with the same name.
            // IndexParcel is the type that handleRemoveFailure handles.
            submit(new IndexParcel(request.getName()));
            start = 0L;
        } else if (request instanceof TextParcel) {
            start = this.handleReconfig(request, info);
        } else if (request instanceof BooleanStatus) {
            start = this.handleCall(request, info);
        } else if (request instanceof CallRequest) {
            start = this.handleRemoveStates(request, info);
        } else if (request instanceof ReloadRequest) {
            start = this.handleRemoveRecords(request, info);
        } else {
            start = 0L;
        }
        // Handlers that did nothing return 0, so only real work gets its duration appended, for
        // example " takes 12ms".
        if (start > 0L) {
            info.logBuffer.append(" takes ").append(start).append("ms");
        }
        // Always returns false, whichever branch ran.
        return false;
    }
    /**
     * Handles one PCO packet (MessageParcel). It runs only when the PCO feature flag is on, and
     * otherwise returns 0. The new state is chosen from the stored record together with the
     * packet's identifier, starred flag, body, owner and created fields. A PcoUpdateNotice is
     * always submitted, the state is written only when it differs from the stored record, and the
     * packet's code and owner are remembered for later lookups.
     */
    private long enqueue(ApiCall request, RequestInfo info) {
        long nowT = this.getElapsed();
        if (FeatureFlags.isPcoFeatureEnabled()) {
            MessageParcel packet = (MessageParcel)request;
            // Any identifier other than "PCO5", including null, also triggers an IccReaction.
            if (!TextUtils.equals((CharSequence)packet.identifier, "PCO5")) {
                submit(new IccReaction(request.getName()));
            }
            PcoPoaRecord oldState = this.loadState(info);
            PcoPoaRecord newState = new PcoPoaRecord();
            newState.uid = (long)Process.myUid();
            // A zero request timestamp means "now". Example: elapsed 50000 with timestamp 48000
            // passes an age of 2000 ms to timeAgo.
            long timeT = request.timestamp == 0L ? nowT : request.timestamp;
            newState.time = this.timeAgo(this.getElapsed() - timeT);
            info.logBuffer.append(oldState).append(" receive ");
            // starred is a tri-state Boolean. null is not logged, true logs "-> " and false logs
            // "= ". The branches below also switch on these three values.
            if (packet.starred != null) {
                info.logBuffer.append(packet.starred == true ? "-> " : "= ");
            }
            info.logBuffer.append(packet.identifier);
            PcoUpdateNotice notice = new PcoUpdateNotice(request.getName());
            notice.timestamp = timeT;
            // With no stored record the result is always idle. Only a "PCO5" packet also turns on
            // the lookup notice.
            if (oldState == null) {
                if (TextUtils.equals((CharSequence)packet.identifier, "PCO5")) {
                    newState.state = "idle";
                    notice.enabled = true;
                } else {
                    newState.state = "idle";
                }
            } else if (packet.starred == null) {
                // An unstarred packet moves any non-idle state to idle. An idle state stays
                // unwritten because newState becomes null.
                if (oldState.matches("idle", null, null)) {
                    newState = null;
                } else {
                    newState.state = "idle";
                }
                if (TextUtils.equals((CharSequence)packet.identifier, "PCO5")) {
                    notice.enabled = true;
                }
            } else {
                // isActivating() is also tri-state. null, true and false each lead to a different
                // set of rules below.
                Boolean activating = oldState.isActivating();
                if (activating == null) {
                    // When the activation flag is unknown, a "PCO0" packet with created equal to 1
                    // resets to idle. Any other non-empty identifier leaves the state unchanged,
                    // and an empty identifier resets to idle.
                    if (TextUtils.equals((CharSequence)packet.identifier, "PCO0") && packet.created == 1L) {
                        newState.state = "idle";
                    } else if (!TextUtils.isEmpty((CharSequence)packet.identifier)) {
                        newState = null;
                    } else {
                        newState.state = "idle";
                    }
                    // waiting states are only inspected here, they leave the result unchanged
                    if (oldState.matches("POA", null, "requesting") || oldState.matches("POA", null, "wait-call-end")) {
                    } else if (oldState.matches("POA", null, "wait-e911-end")) {
                    }
                } else if (activating) {
                    // While activating, state and subState are carried over and only detail
                    // changes. Example: an "EMM7" packet in POA/new/activating produces
                    // POA/new/2nd-rebooting.
                    newState.state = oldState.state;
                    newState.subState = oldState.subState;
                    if (TextUtils.equals((CharSequence)packet.identifier, "PCO5")) {
                        newState.detail = "fail-activating";
                    } else if (TextUtils.equals((CharSequence)packet.identifier, "PCO3")) {
                        newState.detail = "fail-activating";
                    } else if (TextUtils.equals((CharSequence)packet.identifier, "EMM7")) {
                        newState.detail = "2nd-rebooting";
                    } else if (TextUtils.equals((CharSequence)packet.identifier, "EMM8")) {
                        // "EMM8" counts as a failure only when the current detail is
                        // still-working. Otherwise nothing is saved.
                        if (oldState.matches("POA", null, "still-working")) {
                            newState.detail = "fail-activating";
                        } else {
                            newState = null;
                        }
                    } else if (TextUtils.equals((CharSequence)packet.identifier, "PCO0")) {
                        // "PCO0" is a success when the detail is still-working or the packet has
                        // no owner. With an owner outside still-working, nothing is saved.
                        if (oldState.matches("POA", null, "still-working")) {
                            newState.detail = "success";
                        } else if (TextUtils.isEmpty((CharSequence)packet.owner)) {
                            newState.detail = "success";
                        } else {
                            newState = null;
                        }
                    } else if (!TextUtils.isEmpty((CharSequence)packet.identifier)) {
                        newState.detail = "success";
                    } else {
                        newState.detail = "fail-activating";
                    }
                } else if (packet.starred == true) {
                    // Starred, not activating, identifier "PCO5": a "PCO5" body resets to idle
                    // unless the state is one of the listed timeout, retry, locked or failure
                    // states, which stay as they are. Any other body always resets to idle.
                    if (TextUtils.equals((CharSequence)packet.identifier, "PCO5")) {
                        if (TextUtils.equals((CharSequence)packet.body, "PCO5")) {
                            if (!oldState.matches("POA", "timeout", null) 
                            		&& !oldState.matches("POA", null, "retry-UI") 
                            		&& !oldState.matches("POA", null, "locked") 
                            		&& !oldState.matches("POA", null, "fail-request") 
                            		&& !oldState.matches("POA", null, "fail-activating") 
                            		&&  !oldState.matches("POA", null, "fail-timeout") 
                            		&& !oldState.matches("POA", null, "activating-timeout")) {
                                newState.state = "idle";
                            } else {
                                newState = null;
                            }
                        } else {
                            newState.state = "idle";
                        }
                        // Both outcomes of the "PCO5" branch turn on the lookup notice, whether or
                        // not the state changes.
                        notice.enabled = true;
                    } else if (TextUtils.equals((CharSequence)packet.identifier, "EMM7")) {
                        // EMM7 keeps the new state as built above
                    }
                    else if (TextUtils.equals((CharSequence)packet.identifier, "EMM8")) {
                        // "EMM8" uses the same guard as the "PCO5" body case: idle unless the
                        // state is timeout, retry-UI, locked or one of the failure states.
                        if (!oldState.matches("POA", "timeout", null) && !oldState.matches("POA", null, "retry-UI") && !oldState.matches("POA", null, "locked") && !oldState.matches("POA", null, "fail-request") && !oldState.matches("POA", null, "fail-activating") && !oldState.matches("POA", null, "fail-timeout") && !oldState.matches("POA", null, "activating-timeout")) {
                            newState.state = "idle";
                        } else {
                            newState = null;
                        }
                    } else if (TextUtils.equals((CharSequence)packet.body, "PCO2")) {
                        // A "PCO2" body ends a success state as idle and turns an
                        // activating-timeout into a success detail. Any other state is left alone.
                        if (oldState.matches("POA", null, "success")) {
                            newState.state = "idle";
                        } else if (oldState.matches("POA", null, "activating-timeout")) {
                            newState.detail = "success";
                        } else {
                            newState = null;
                        }
                    } else if (TextUtils.equals((CharSequence)packet.body, "PCO5") && oldState.matches("POA", null, "activating-timeout")) {
                        newState.detail = "success";
                    } else if (!oldState.matches("POA", null, "success") || !TextUtils.isEmpty((CharSequence)packet.identifier) && (!TextUtils.equals((CharSequence)packet.identifier, "PCO0") || !TextUtils.isEmpty((CharSequence)packet.owner)) && !TextUtils.equals((CharSequence)packet.identifier, "PCO2") && !TextUtils.equals((CharSequence)packet.identifier, "PCO3") && !TextUtils.equals((CharSequence)packet.identifier, "PCO4")) {
                        newState.state = "idle";
                    } else {
                        newState = null;
                    }
                } else {
                    // A packet with starred set to false while not activating never changes the
                    // state. A "PCO5" code still turns on the lookup notice.
                    newState = null;
                    if (TextUtils.equals((CharSequence)packet.identifier, "PCO5")) {
                        notice.enabled = true;
                    }
                }
            }
            // The notice is submitted before the duplicate check, so listeners hear about every
            // packet even when nothing is saved.
            submit(notice);
            // Drops a new record equal to the stored one, so repeated packets do not write rows or
            // trigger the follow-up trim.
            if (oldState != null && newState != null && oldState.matches(newState)) {
                newState = null;
            }
            if (newState != null) {
                this.saveState(request, newState, info);
                info.enabled = true;
            }
            if (notice.enabled) {
                info.logBuffer.append(" (with lookup)");
                info.enabled = true;
            }
            // Recorded after the decision, so the rules above saw the previous code. timerActive
            // now gates handleLookup and handleRemoveFailure.
            this.lastPcoCode = packet.identifier;
            this.lastPcoCause = packet.owner;
            this.timerActive = true;
        } else {
            nowT = 0L;
        }
        // nowT is forced to 0 when the feature is off, which makes the caller skip the timing log.
        return nowT == 0L ? 0L : this.getElapsed() - nowT;
    }
    /**
     * A renew request, run only when the PCO feature flag is on. It resets a waiting state, or a
     * POA state whose isActivating() passes sameBoolean against FALSE, to idle and submits an
     * enabled PcoUpdateNotice. Activating and unknown-activation POA states are kept.
     */
    private long applyMonitor(ApiCall request, RequestInfo info) {
        long nowT = this.getElapsed();
        if (FeatureFlags.isPcoFeatureEnabled()) {
            PcoPoaRecord oldState = this.loadState(info);
            info.logBuffer.append(" renew: ").append(oldState);
            if (oldState != null && (oldState.matches("waiting", null, null) || oldState.matches("POA", null, null) && sameBoolean(oldState.isActivating(), Boolean.FALSE))) {
                PcoPoaRecord newState = new PcoPoaRecord();
                newState.state = "idle";
                newState.uid = (long)Process.myUid();
                long timeT = request.timestamp == 0L ? nowT : request.timestamp;
                newState.time = this.timeAgo(this.getElapsed() - timeT);
                this.saveState(request, newState, info);
                PcoUpdateNotice notice = new PcoUpdateNotice(request.getName());
                notice.timestamp = timeT;
                notice.enabled = true;
                submit(notice);
            }
            // The request is marked enabled even when no state was reset.
            info.enabled = true;
        }
        return nowT == 0L ? 0L : this.getElapsed() - nowT;
    }
    /**
     * Lists the states in which a lookup may run in the background and a lookup reply is handled
     * quietly. These are waiting, POA with subState timeout, none, business, authentication or
     * stolen, and POA with detail locked, still-working, any fail-*, activating-timeout or
     * success. Arguments to matches are state, subState and detail, and null is passed for a part
     * that is not tested.
     */
    private boolean isPendingState(PcoPoaRecord oldState) {
        return oldState.matches("waiting", null, null) || oldState.matches("POA", "timeout", null) || oldState.matches("POA", "none", null) || oldState.matches("POA", "business", null) || oldState.matches("POA", "authentication", null) || oldState.matches("POA", "stolen", null) || oldState.matches("POA", null, "locked") || oldState.matches("POA", null, "still-working") || oldState.matches("POA", null, "fail-request") || oldState.matches("POA", null, "fail-activating") || oldState.matches("POA", null, "fail-timeout") || oldState.matches("POA", null, "activating-timeout") || oldState.matches("POA", null, "success");
    }
    /**
     * Starts an order lookup when allowed: either no PCO packet has been recorded yet, or the last
     * code is "PCO5". From null or idle it submits the lookup and moves to checking. From a
     * pending state it submits without changing state. In any other state it only logs a drop.
     */
    private long handleLookup(ApiCall request, RequestInfo info) {
        long nowT = this.getElapsed();
        boolean proceed = !this.timerActive || TextUtils.equals((CharSequence)this.lastPcoCode, "PCO5");
        if (proceed) {
            PcoPoaRecord origState = this.loadState(info);
            LookupRequest packet = new LookupRequest(request.getName());
            // The outgoing request carries the current state parts, so the reply handler can log
            // them. Each part is null when there is no stored record.
            packet.state = (origState == null ? null : origState.state);
            packet.subState = (origState == null ? null : origState.subState);
            packet.detail = (origState == null ? null : origState.detail);
            packet.deviceId = this.getDeviceId(info);
            packet.text = ((TextOnlyParcel)request).text;
            // Key layout: the prefix "100", a date from LogDateFormatter, '-', then the last up to
            // five characters of the device id. Example: device id "123456789" ends the key with
            // "-56789".
            StringBuilder key = new StringBuilder().append("100");
            this.appendTimestamp(key, packet.deviceId);
            packet.key = key.toString();
            PcoPoaRecord newState;
            if (origState == null || origState.matches("idle", null, null)) {
                submit(packet);
                info.logBuffer.append(" lookup ").append(origState);
                newState = new PcoPoaRecord();
                newState.uid = (long)Process.myUid();
                newState.state = "checking";
                // Uses wall-clock time instead of the request timestamp, because the checking
                // state starts when the lookup is sent.
                newState.time = new Date();
            } else if (this.isPendingState(origState)) {
                submit(packet);
                info.logBuffer.append(" bg lookup ").append(origState);
                newState = null;
            } else {
                info.logBuffer.append(" drop lookup ").append(origState);
                newState = null;
            }
            if (newState != null) {
                this.saveState(request, newState, info);
            }
            info.enabled = true;
        } else {
            info.logBuffer.append(" lookup abort: ").append(this.lastPcoCode);
        }
        return nowT == 0L ? 0L : this.getElapsed() - nowT;
    }
    /**
     * Handles the user dismissing a failure (IndexParcel). A PcoRecord result first replaces the
     * last code and cause and sets timerActive. The handler then acts only when lookups are
     * allowed and the state is POA with detail fail-activating. It moves to POA, with the stored
     * order type as subState and detail UI, so the sign-in UI is shown again.
     */
    private long handleRemoveFailure(ApiCall request, RequestInfo info) {
        long nowT = this.getElapsed();
        info.logBuffer.append(" user remove failure ");
        PcoRecord pcoRecord = (PcoRecord)((IndexParcel)request).getResult();
        // Because timerActive becomes true here, a non-null record lets the handler continue only
        // when its pco equals "PCO5".
        if (pcoRecord != null) {
            this.lastPcoCode = pcoRecord.pco;
            this.lastPcoCause = pcoRecord.pdn;
            this.timerActive = true;
            info.logBuffer.append("on ");
            if (this.lastPcoCause != null) {
                info.logBuffer.append(this.lastPcoCause).append('-');
            }
            info.logBuffer.append(this.lastPcoCode);
        }
        PcoPoaRecord origState = null;
        boolean proceed = !this.timerActive || TextUtils.equals((CharSequence)this.lastPcoCode, "PCO5");
        if (proceed) {
            origState = this.loadState(info);
            proceed = origState != null && origState.matches("POA", null, "fail-activating");
        }
        if (proceed) {
            TelecommClient tc = (TelecommClient)this.getOwner();
            PcoPoaRecord newState = new PcoPoaRecord();
            newState.uid = (long)Process.myUid();
            newState.state = "POA";
            // The subState comes from the order type stored by handleOrderLookup ("upgrade" or
            // "new"). It may be null if none was ever written.
            newState.subState = tc.readValue(HtcDefinition.PROVIDER_FIELD_STATUS.PCO_ORDER_TYPE, this.describe(), info);
            newState.detail = "UI";
            newState.time = new Date();
            info.logBuffer.append(", ").append(origState);
            this.saveState(request, newState, info);
            info.enabled = true;
        } else {
            nowT = 0L;
        }
        return nowT == 0L ? 0L : this.getElapsed() - nowT;
    }
    /**
     * Returns null for any input Integer.valueOf rejects, such as null, "" or "1a". Callers treat
     * null as "not a match".
     */
    private Integer parseIntSafe(String value) {
        Integer numerator = null;
        try {
            numerator = Integer.valueOf(value);
        } catch (Throwable e) {}
        return numerator;
    }
    /**
     * Handles the reply to an order lookup. A checking state is processed in the foreground. A
     * pending state is processed in the background, where some outcomes are dropped quietly. A
     * missing or other state is ignored. Phone numbers in the reply are broadcast first. The reply
     * code then decides between waiting, which stores sign-in data and checks boot time, and a POA
     * subState of none, business, authentication, stolen or timeout. The raw reply is always saved
     * when present.
     */
    private long handleOrderLookup(ApiCall request, RequestInfo info) {
        long nowT = this.getElapsed();
        info.logBuffer.append(" order lookup");
        LookupResponse result = (LookupResponse)request.getResult();
        PcoPoaRecord origState = this.loadState(info);
        if (result != null) {
            this.logOrderInfo(origState, result.status, result.text, result.code, info);
        }
        boolean proceed = true;
        boolean backgroundMode = false;
        if (origState != null) {
            if (origState.matches("checking", null, null)) {
                backgroundMode = false;
            } else if (!this.isPendingState(origState)) {
                proceed = false;
                backgroundMode = false;
            } else {
                backgroundMode = true;
            }
        } else {
            proceed = false;
            backgroundMode = false;
        }
        if (proceed) {
            PcoPoaRecord newState;
            // Either number being non-empty is enough for the broadcast. An empty one is sent in
            // the array as is.
            if (result != null && (!TextUtils.isEmpty((CharSequence)result.phoneNumber) || !TextUtils.isEmpty((CharSequence)result.alternateNumber))) {
                int primaryCallId = PopupKind.PCO_POA_PHONE_NUMBER.ordinal();
                Intent deliver = new Intent("com.htc.intent.action.SERVICE_REQUEST");
                deliver.setPackage("com.android.phone");
                deliver.putExtra("path", "memory");
                // Extras layout: "Bundle" lists the single popup ordinal, the extra keyed by that
                // ordinal holds the pair "getStringArray" and "data", and "data" holds the primary
                // and alternate numbers.
                deliver.putExtra("Bundle", new int[]{primaryCallId});
                deliver.putExtra(Integer.toString(primaryCallId), new String[]{"getStringArray", "data"});
                deliver.putExtra("data", new String[]{result.phoneNumber, result.alternateNumber});
                IntentForwarder forward = null;
                // If the forwarder cannot be built the broadcast is skipped, and the state update
                // below still happens.
                try {
                    forward = new IntentForwarder(0, deliver, 2);
                } catch (Throwable e) {}
                if (forward != null) {
                    forward.sendBroadcast(this.getContext(), null, false);
                }
            }
            newState = new PcoPoaRecord();
            newState.uid = (long)Process.myUid();
            long timeT = request.timestamp == 0L ? nowT : request.timestamp;
            newState.time = this.timeAgo(this.getElapsed() - timeT);
            newState.state = "POA";
            // A non-null packet means a reply body arrived, so the code is examined. Without one,
            // the outcome depends on background mode and on whether the request was sent.
            if (result != null && result.packet != null) {
                if (TextUtils.equals((CharSequence)result.code, "00000")) {
                    proceed = true;
                    // With code "00000": retryFlag "N" stops. Any flag other than "Y" with an
                    // empty orderType also stops. Both end as subState none. Example: retryFlag ""
                    // with orderType "U" continues.
                    if (TextUtils.equals((CharSequence)result.retryFlag, "N")) {
                        proceed = false;
                    } else if (!TextUtils.equals((CharSequence)result.retryFlag, "Y") && TextUtils.isEmpty((CharSequence)result.orderType)) {
                        proceed = false;
                    }
                    if (proceed) {
                        // In background mode a successful lookup is dropped, so the pending state
                        // stays untouched.
                        if (backgroundMode) {
                            newState = null;
                            info.logBuffer.append(" silent drop");
                        } else {
                            TelecommClient tc = (TelecommClient)this.getOwner();
                            // orderType "U" is stored as "upgrade" and anything else as "new". The
                            // try count is cleared by writing null, so a new sign-in starts
                            // counting from the base again.
                            tc.writeValue(HtcDefinition.PROVIDER_FIELD_STATUS.PCO_ORDER_TYPE, TextUtils.equals((CharSequence)result.orderType, "U") ? "upgrade" : "new", newState.time, Long.valueOf(timeT), this.describe(), info);
                            tc.writeValue(HtcDefinition.PROVIDER_FIELD_STATUS.PCO_SING_IN_TRY_COUNT, null, newState.time, Long.valueOf(timeT), this.describe(), info);
                            if (result.names != null && result.names.size() > 0) {
                                boolean SSN = false;
                                boolean billing = false;
                                Boolean previousEncoded = null;
                                for (NameData name : result.names) {
                                    String value;
                                    HtcDefinition.PROVIDER_FIELD_STATUS field;
                                    if (name != null) {
                                        Integer previously = this.parseIntSafe(name.second);
                                        Integer lineNumber = this.parseIntSafe(name.first);
                                        Integer alternateNumber = this.parseIntSafe(name.fourth);
                                        if (lineNumber != null && lineNumber.intValue() == 1) {
                                            billing = true;
                                            field = HtcDefinition.PROVIDER_FIELD_STATUS.PCO_SING_IN_LENGTH2;
                                            value = name.third + "*" + alternateNumber;
                                            if (previously != null && previously.intValue() == 1) {
                                                previousEncoded = Boolean.FALSE;
                                            }
                                        } else if (lineNumber != null && lineNumber.intValue() == 2) {
                                            SSN = true;
                                            field = HtcDefinition.PROVIDER_FIELD_STATUS.PCO_SING_IN_LENGTH1;
                                            value = name.third + "*" + alternateNumber;
                                            if (previously != null && previously.intValue() == 1) {
                                                previousEncoded = Boolean.TRUE;
                                            }
                                        } else {
                                            field = null;
                                            value = null;
                                        }
                                    } else {
                                        field = null;
                                        value = null;
                                    }
                                    if (field != null) {
                                        tc.writeValue(field, value, newState.time, Long.valueOf(timeT), this.describe(), info);
                                    }
                                }
                                String list;
                                // Builds the screen order. A flagged line-1 entry puts billing
                                // first ("billing+SSN" or "billing"). Otherwise SSN comes first
                                // ("SSN+billing"). Only billing gives "billing", and neither gives
                                // null. handleAuthenticate later reads this list.
                                if (previousEncoded != null && !previousEncoded.booleanValue()) {
                                    if (billing) {
                                        list = SSN ? "billing+SSN" : "billing";
                                    } else {
                                        list = "SSN";
                                    }
                                } else if (SSN) {
                                    list = billing ? "SSN+billing" : "SSN";
                                } else {
                                    list = billing ? "billing" : null;
                                }
                                tc.writeValue(HtcDefinition.PROVIDER_FIELD_STATUS.PCO_SING_IN_SCREEN, list, newState.time, Long.valueOf(timeT), this.describe(), info);
                            }
                            // The waiting state and a BootTimeRequest go together. handleBoot then
                            // checks the boot value and may start authentication automatically.
                            newState.state = "waiting";
                            submit(new BootTimeRequest(request.getName()));
                        }
                    } else {
                        newState.subState = "none";
                    }
                } else if (TextUtils.equals((CharSequence)result.code, "00006")) {
                    newState.subState = "business";
                } else if (this.indexOf(result.code, new String[]{"00005"}) != null) {
                    if (backgroundMode) {
                        newState = null;
                        info.logBuffer.append(" silent drop: ").append(result.code);
                    } else {
                        newState.subState = "authentication";
                    }
                } else {
                    newState.subState = "stolen";
                }
            } else if (backgroundMode) {
                newState = null;
                info.logBuffer.append(" ignore timeout: ").append(origState);
            } else if (result != null && result.sentRequest != null) {
                newState.subState = "none";
                info.logBuffer.append(" no response: ").append(origState);
            } else {
                newState.subState = "timeout";
                info.logBuffer.append(" unable to send: ").append(origState);
            }
            if (newState != null) {
                this.saveState(request, newState, info);
            }
        } else {
            info.logBuffer.append(" (ignore ").append(origState).append(')');
        }
        // The reply is recorded even when the state was ignored. It is keyed by the key of the
        // lookup request it answers.
        info.enabled = true;
        if (result != null) {
            this.saveRecord(request, result.time, result.status, result.subService, ((LookupRequest)request).key, result.correlation, result.packet, result.error, info);
        }
        // Unlike the gated handlers, this always reports its elapsed time.
        return this.getElapsed() - nowT;
    }
    /**
     * Handles the boot-time result requested by handleOrderLookup. The result is expected to be a
     * Long, and a failed read is stored in info.error and treated as absent. Only a small value
     * together with a stored waiting state produces an ActiveParcel with active true, which
     * handleAuthenticate handles as the oobe path.
     */
    private long handleBoot(ApiCall request, RequestInfo info) {
        ActiveParcel packet = null;
        long nowT = this.getElapsed();
        Long value;
        try {
            value = (Long)request.getResult();
        } catch (Throwable t) {
            info.error = t;
            value = null;
        }
        info.logBuffer.append(" boot ").append(value);
        // shortly after boot, a pending sign-in is resumed as an oobe authentication
        boolean proceed = value != null && value.intValue() < 30;
        if (proceed) {
            PcoPoaRecord oldState = this.loadState(info);
            if (oldState != null && oldState.matches("waiting", null, null)) {
                packet = new ActiveParcel(request.getName());
                packet.active = true;
            }
            info.logBuffer.append(" [").append(oldState).append(']');
        }
        if (packet != null) {
            submit(packet);
        }
        info.enabled = true;
        return this.getElapsed() - nowT;
    }
    /**
     * Opens the setup wizard's POA activity. Flag 0x10000000 is Intent.FLAG_ACTIVITY_NEW_TASK,
     * which startActivity needs when called from a non-activity context such as this service.
     */
    private void newTask() {
        Context ctx = this.getContext();
        Intent flowIntent = new Intent("android.intent.action.MAIN");
        flowIntent.setPackage("com.htc.android.htcsetupwizard");
        flowIntent.setClassName("com.htc.android.htcsetupwizard", "com.htc.android.htcsetupwizard.activity.PoaVzwActivity");
        flowIntent.setFlags(0x10000000);
        ctx.startActivity(flowIntent);
    }
    /**
     * Starts or resumes the sign-in UI. From waiting it moves to POA, with the first screen taken
     * from the stored sign-in screen list and detail UI, and does not launch anything. From UI,
     * checking or locked it only relaunches the activity. From retry-UI it resets the detail to UI
     * and relaunches. Any other state is ignored.
     */
    private long handleAuthenticate(ApiCall request, RequestInfo info) {
        long nowT = this.getElapsed();
        info.logBuffer.append(((ActiveParcel)request).active ? " oobe" : " user").append(" authenticate");
        PcoPoaRecord origState = this.loadState(info);
        if (origState != null && origState.matches("waiting", null, null)) {
            TelecommClient tc = (TelecommClient)this.getOwner();
            PcoPoaRecord newState = new PcoPoaRecord();
            newState.uid = (long)Process.myUid();
            long timeT = request.timestamp == 0L ? nowT : request.timestamp;
            newState.time = this.timeAgo(this.getElapsed() - timeT);
            newState.state = "POA";
            newState.subState = tc.readValue(HtcDefinition.PROVIDER_FIELD_STATUS.PCO_SING_IN_SCREEN, this.describe(), info);
            // Any list starting with billing is reduced to "billing", for example "billing+SSN"
            // becomes "billing". "SSN" and "SSN+billing" are kept as they are.
            if (newState.subState != null && newState.subState.startsWith("billing")) {
                newState.subState = "billing";
            }
            newState.detail = "UI";
            info.logBuffer.append(' ').append(origState);
            this.saveState(request, newState, info);
        } else if (origState != null && (origState.matches("POA", null, "UI") || origState.matches("POA", null, "checking") || origState.matches("POA", null, "locked"))) {
            this.newTask();
            info.logBuffer.append(" re-enable ").append(origState);
        } else if (origState != null && origState.matches("POA", null, "retry-UI")) {
            PcoPoaRecord newState = new PcoPoaRecord();
            newState.uid = (long)Process.myUid();
            long timeT = request.timestamp == 0L ? nowT : request.timestamp;
            newState.time = this.timeAgo(this.getElapsed() - timeT);
            newState.state = origState.state;
            newState.subState = origState.subState;
            newState.detail = "UI";
            info.logBuffer.append(" re-try ").append(origState);
            this.saveState(request, newState, info);
            this.newTask();
        } else {
            info.logBuffer.append(" (ignore ").append(origState).append(')');
        }
        info.enabled = true;
        return this.getElapsed() - nowT;
    }
    /**
     * Sends the user's sign-in entry for validation, but only in POA/checking. Entries come from a
     * string array in the extras, keyed by the UserInputParcel class name. Element 1 is logged and
     * element 2, upper-cased, becomes the phone field. The ContactParcelBo key starts with the try
     * code, and its email field carries the latest reply correlation id.
     */
    private long handleUserInput(ApiCall request, RequestInfo info) {
        long nowT = this.getElapsed();
        String[] text = null;
        Bundle bundle = ((UserInputParcel)request).extras;
        if (bundle != null) {
            text = bundle.getStringArray(UserInputParcel.class.getName());
        }
        info.logBuffer.append(" user");
        if (text != null && text.length > 1) {
            info.logBuffer.append(' ').append(text[1]);
        }
        // Forces a fresh read, because the state may have changed since the UI took the input.
        this.stateLoaded = false;
        PcoPoaRecord oldState = this.loadState(info);
        boolean safeChecking = oldState != null && oldState.matches("POA", null, "checking");
        if (safeChecking) {
            // the hundreds digit names the screen, the rest counts the tries
            int tryCode = (oldState.matches(null, "billing", null) ? 300 : 200) + 1;
            TelecommClient tc = (TelecommClient)this.getOwner();
            RequestState state = tc.createRequest(HtcDefinition.PROVIDER_FIELD_STATUS.PCO_SING_IN_TRY_COUNT, this.describe());
            if (state.error == null) {
                state.read(info.logBuffer, " , try*");
            }
            if (state.error != null) {
                info.error = state.error;
            } else {
                // Adds the stored count modulo 100 to the base. Example: SSN screen base 201 with
                // stored "203" gives 3 + 201 = 204. A missing count keeps 201.
                tryCode = state.numericValue != null ? state.numericValue.intValue() % 100 + tryCode : tryCode;
            }
            ContactParcelBo packet = new ContactParcelBo(request.getName() + "b.");
            StringBuilder key = new StringBuilder().append(Integer.toString(tryCode));
            this.appendTimestamp(key, this.getDeviceId(info));
            packet.name = key.toString();
            packet.email = this.getLatestRecordId(info);
            packet.phone = text == null || text.length <= 2 ? null : text[2];
            if (packet.phone != null) {
                packet.phone = packet.phone.toUpperCase();
            }
            // Billing uses screen "001". Every other subState, SSN included, uses "002".
            String screen = "002";
            if (oldState.matches(null, "billing", null)) {
                screen = "001";
            } else if (oldState.matches(null, "SSN", null)) {
                screen = "002";
            }
            packet.address = screen;
            submit(packet);
        } else {
            info.logBuffer.append(" (ignore ").append(oldState).append(')');
        }
        info.enabled = true;
        return this.getElapsed() - nowT;
    }
    /**
     * Handles the validation reply, only in POA/checking. A reply with code "00000" and retryFlag
     * "Y" returns to UI. Any other reply with a body counts a failed try and becomes retry-UI or
     * locked. No body gives fail-timeout. The raw reply is stored afterwards in every case where
     * it exists.
     */
    private long handleValidate(ApiCall request, RequestInfo info) {
        boolean endState = false;
        long nowT = this.getElapsed();
        info.logBuffer.append(" validate");
        ValidationResult result = (ValidationResult)request.getResult();
        PcoPoaRecord origState = this.loadState(info);
        if (result != null) {
            this.logOrderInfo(origState, result.status, result.text, result.code, info);
        }
        boolean proceed = origState != null && origState.matches("POA", null, "checking");
        if (proceed) {
            PcoPoaRecord newState = new PcoPoaRecord();
            newState.uid = (long)Process.myUid();
            long timeT = request.timestamp == 0L ? nowT : request.timestamp;
            newState.time = this.timeAgo(this.getElapsed() - timeT);
            newState.state = "POA";
            newState.subState = origState.subState;
            boolean countTry;
            if (result != null && result.packet != null) {
                if (TextUtils.equals((CharSequence)result.code, "00000")) {
                    if (TextUtils.equals((CharSequence)result.retryFlag, "Y")) {
                        newState.detail = "UI";
                        countTry = false;
                        endState = true;
                    } else {
                        countTry = true;
                    }
                } else {
                    countTry = true;
                }
            } else {
                newState.detail = "fail-timeout";
                countTry = false;
                endState = true;
            }
            // End states replace subState with the stored order type, or "new" when none is
            // stored, so a later retry starts with the order's screen.
            if (endState) {
                TelecommClient tc = (TelecommClient)this.getOwner();
                newState.subState = tc.readValue(HtcDefinition.PROVIDER_FIELD_STATUS.PCO_ORDER_TYPE, this.describe(), info);
                if (newState.subState == null) {
                    newState.subState = "new";
                }
            }
            // countTry is only true when a reply body arrived, so result is non-null in this
            // block.
            if (countTry) {
                int tryCode = (TextUtils.equals((CharSequence)origState.subState, "billing") ? 300 : 200) + 1;
                TelecommClient tc = (TelecommClient)this.getOwner();
                RequestState state = tc.createRequest(HtcDefinition.PROVIDER_FIELD_STATUS.PCO_SING_IN_TRY_COUNT, this.describe());
                if (state.error == null) {
                    state.read(info.logBuffer, " , try*");
                }
                if (state.error != null) {
                    info.error = state.error;
                } else if (state.numericValue != null) {
                    // Example: billing base 301 with stored "307" gives 308. Since 8 < 9 the
                    // detail becomes retry-UI. Stored "308" gives 309, and 9 means locked.
                    tryCode += state.numericValue.intValue() % 100;
                }
                info.logBuffer.append(", server");
                if (result.lockFlag != null) {
                    info.logBuffer.append('[').append(result.lockFlag).append(']');
                }
                // A lockFlag of "N" from the server locks at once, whatever the count.
                if (TextUtils.equals((CharSequence)result.lockFlag, "N")) {
                    newState.detail = "locked";
                } else if (tryCode % 100 < 9) {
                    newState.detail = "retry-UI";
                } else {
                    newState.detail = "locked";
                }
                // The updated code, for example "308", is written back so the next try continues
                // from it.
                tc.writeValue(HtcDefinition.PROVIDER_FIELD_STATUS.PCO_SING_IN_TRY_COUNT, Integer.toString(tryCode), newState.time, Long.valueOf(timeT), this.describe(), info);
            }
            if (newState != null) {
                this.saveState(request, newState, info);
            }
        } else {
            info.logBuffer.append(" (ignore ").append(origState).append(')');
        }
        info.enabled = true;
        if (result != null) {
            this.saveRecord(request, result.time, result.status, result.subService, ((ContactParcelBo)request).name, result.correlation, result.packet, result.error, info);
        }
        return this.getElapsed() - nowT;
    }
    /**
     * Sends the activation request (ContactParcelBq), only in POA/requesting. It uses a key with
     * prefix "400", carries the device id and latest correlation id, starts the activation timer
     * and records the activation start time. The state itself is changed later by handleRelease.
     */
    private long handleActivate(ApiCall request, RequestInfo info) {
        long nowT = this.getElapsed();
        info.logBuffer.append(" user activate");
        this.stateLoaded = false;
        PcoPoaRecord origState = this.loadState(info);
        if (origState != null && origState.matches("POA", null, "requesting")) {
            ContactParcelBq packet = new ContactParcelBq(request.getName() + "c.");
            packet.address = this.getDeviceId(info);
            StringBuilder key = new StringBuilder().append("400");
            this.appendTimestamp(key, packet.address);
            packet.name = key.toString();
            packet.email = this.getLatestRecordId(info);
            submit(packet);
            // Starts the 300000 ms activation timer. If it fires, a PcoRequest reaches
            // handleActivateTimeout.
            this.setTimer(request, true, true);
            TelecommClient tc = (TelecommClient)this.getOwner();
            long timeT = request.timestamp == 0L ? nowT : request.timestamp;
            // The stored start time is what handleActivateTimeout checks. It is cleared there once
            // a timeout is recorded.
            tc.writeValue(HtcDefinition.PROVIDER_FIELD_STATUS.PCO_ACTIVATING_TIME, Long.toString(timeT), null, null, this.describe(), info);
        } else {
            info.logBuffer.append(" (ignore ").append(origState).append(')');
        }
        info.enabled = true;
        return this.getElapsed() - nowT;
    }
    /**
     * Handles the activation reply, only in POA/requesting. Code "00000" with retryFlag "Y" resets
     * the SIM refresh count to "0" and sets detail rebooting. Code "00000" with any other flag
     * gives fail-request. Code "00013" gives fail-timeout, any other code gives fail-request, and
     * a missing body gives fail-timeout.
     */
    private long handleRelease(ApiCall request, RequestInfo info) {
        long nowT = this.getElapsed();
        info.logBuffer.append(" release");
        ReleaseResponse result = (ReleaseResponse)request.getResult();
        PcoPoaRecord origState = this.loadState(info);
        if (result != null) {
            this.logOrderInfo(origState, result.status, result.text, result.code, info);
        }
        boolean proceed = origState != null && origState.matches("POA", null, "requesting");
        if (proceed) {
            PcoPoaRecord newState = new PcoPoaRecord();
            newState.uid = (long)Process.myUid();
            newState.state = origState.state;
            newState.subState = origState.subState;
            long timeT = request.timestamp == 0L ? nowT : request.timestamp;
            newState.time = this.timeAgo(this.getElapsed() - timeT);
            if (result != null && result.packet != null) {
                if (TextUtils.equals((CharSequence)result.code, "00000")) {
                    if (TextUtils.equals((CharSequence)result.retryFlag, "Y")) {
                        TelecommClient tc = (TelecommClient)this.getOwner();
                        // Resetting the count to "0" lets handleSimRefresh count refreshes from
                        // zero for this activation.
                        tc.writeValue(HtcDefinition.PROVIDER_FIELD_STATUS.PCO_SIM_REFRESH_COUNT, Long.toString(0L), newState.time, Long.valueOf(timeT), this.describe(), info);
                        newState.detail = "rebooting";
                    } else {
                        newState.detail = "fail-request";
                    }
                } else if (TextUtils.equals((CharSequence)result.code, "00013")) {
                    newState.detail = "fail-timeout";
                } else {
                    newState.detail = "fail-request";
                }
            } else {
                newState.detail = "fail-timeout";
            }
            if (newState != null) {
                this.saveState(request, newState, info);
            }
        } else {
            info.logBuffer.append(" (ignore ").append(origState).append(')');
        }
        info.enabled = true;
        if (result != null) {
            this.saveRecord(request, result.time, result.status, result.subService, ((ContactParcelBq)request).name, result.correlation, result.packet, result.error, info);
        }
        return this.getElapsed() - nowT;
    }
    private long handleModemReset(ApiCall request, RequestInfo info) {
        long nowT = this.getElapsed();
        info.logBuffer.append(" modem reset");
        return this.getElapsed() - nowT;
    }
    /**
     * After a modem power-off in rebooting or 2nd-rebooting, this submits a RefreshRequest and
     * moves the detail to activating. handleActivateTimeout and handleSimState act only on
     * activating states.
     */
    private long handleModemOff(ApiCall request, RequestInfo info) {
        long nowT = this.getElapsed();
        info.logBuffer.append(" modem off");
        PcoPoaRecord origState = this.loadState(info);
        if (origState != null && (origState.matches("POA", null, "rebooting") || origState.matches("POA", null, "2nd-rebooting"))) {
            submit(new RefreshRequest(request.getName()));
            PcoPoaRecord newState = new PcoPoaRecord();
            newState.uid = (long)Process.myUid();
            newState.state = origState.state;
            newState.subState = origState.subState;
            newState.detail = "activating";
            long timeT = request.timestamp == 0L ? nowT : request.timestamp;
            newState.time = this.timeAgo(this.getElapsed() - timeT);
            if (origState != null) {
                info.logBuffer.append(' ').append(origState);
            }
            this.saveState(request, newState, info);
            info.enabled = true;
        } else {
            info.logBuffer.append(" (ignore ").append(origState).append(')');
        }
        return this.getElapsed() - nowT;
    }
    /**
     * Counts SIM refreshes while a POA activation is under way, that is with detail rebooting,
     * activating, still-working or activating-timeout. Example: a stored count of 2 is logged as
     * "-> 3" and written as "3". A missing count is left unwritten. handleSimState compares this
     * count against 4.
     */
    private long handleSimRefresh(ApiCall request, RequestInfo info) {
        long nowT = this.getElapsed();
        info.logBuffer.append(" sim refresh");
        PcoPoaRecord origState = this.loadState(info);
        if (origState != null) {
            info.logBuffer.append('[').append(origState).append(']');
        }
        if (origState != null && TextUtils.equals((CharSequence)origState.state, "POA") && this.indexOf(origState.detail, new String[]{"rebooting", "activating", "still-working", "activating-timeout"}) != null) {
            TelecommClient tc = (TelecommClient)this.getOwner();
            RequestState state = tc.createRequest(HtcDefinition.PROVIDER_FIELD_STATUS.PCO_SIM_REFRESH_COUNT, this.describe());
            if (state.error == null) {
                state.read(info.logBuffer, " , refresh*");
            }
            if (state.error != null) {
                info.error = state.error;
            }
            if (state.numericValue != null) {
                long timeT = request.timestamp == 0L ? nowT : request.timestamp;
                info.logBuffer.append(" -> ").append(state.numericValue.intValue() + 1);
                state.write(Long.toString(state.numericValue.intValue() + 1), this.timeAgo(this.getElapsed() - timeT), Long.valueOf(timeT), info.logBuffer, " another-refresh ");
            }
            info.enabled = true;
        } else {
            info.logBuffer.append(" (ignore ").append(origState).append(')');
        }
        return this.getElapsed() - nowT;
    }
    /**
     * Runs when the activation timer fires. A POA/activating state with a recorded start time
     * becomes activating-timeout, and the start time is cleared so a second timer event does
     * nothing.
     */
    private long handleActivateTimeout(ApiCall request, RequestInfo info) {
        long nowT = this.getElapsed();
        info.logBuffer.append(" activate too long");
        PcoPoaRecord origState = this.loadState(info);
        if (origState != null && origState.matches("POA", null, "activating")) {
            TelecommClient tc = (TelecommClient)this.getOwner();
            String recorded = tc.readValue(HtcDefinition.PROVIDER_FIELD_STATUS.PCO_ACTIVATING_TIME, this.describe(), info);
            if (!TextUtils.isEmpty((CharSequence)recorded)) {
                PcoPoaRecord newState = new PcoPoaRecord();
                newState.uid = (long)Process.myUid();
                newState.state = origState.state;
                newState.subState = origState.subState;
                newState.detail = "activating-timeout";
                long timeT = request.timestamp == 0L ? nowT : request.timestamp;
                newState.time = this.timeAgo(this.getElapsed() - timeT);
                info.logBuffer.append(' ').append(origState);
                this.saveState(request, newState, info);
                tc.writeValue(HtcDefinition.PROVIDER_FIELD_STATUS.PCO_ACTIVATING_TIME, null, null, null, this.describe(), info);
            }
        }
        info.enabled = true;
        return this.getElapsed() - nowT;
    }
    /**
     * Reads the ICC provisioned flag and ICC type from the SIM event bundle. The key names are
     * static fields looked up by reflection on one of two internal telephony classes, and any
     * failure leaves that value null. A known provisioned flag, an activating state and at least
     * four SIM refreshes settle the activation as success or fail-activating.
     */
    private long handleSimState(ApiCall request, RequestInfo info) {
        Integer valueIccType = null;
        long nowT = this.getElapsed();
        SimEvent packet = (SimEvent)request;
        ReflectionUtil cls = new ReflectionUtil(null, null);
        Class eventClass = cls.loadClass("com.android.internal.telephony.HtcIccCardConstants");
        if (eventClass == null) {
            eventClass = cls.loadClass("com.android.internal.telephony.TelephonyIntents");
        }
        Boolean valueIccProvisioned = null;
        try {
            valueIccProvisioned = getBooleanOrNull(packet.bundle, (String)ReflectionUtil.getStaticFieldValue(eventClass, "INTENT_KEY_ICC_PROVISIONED", (Object)null));
        } catch (Throwable e3) {}
        try {
            valueIccType = getIntOrNull(packet.bundle, (String)ReflectionUtil.getStaticFieldValue(eventClass, "INTENT_KEY_ICC_TYPE", (Object)null));
        } catch (Throwable e3) {}
        info.logBuffer.append(" sim(").append(valueIccType).append(')');
        if (valueIccProvisioned != null) {
            // Logs " " for provisioned and " un-" for not provisioned, before " provisioned".
            info.logBuffer.append(valueIccProvisioned == true ? " " : " un-");
            info.logBuffer.append(" provisioned");
            PcoPoaRecord origState = this.loadState(info);
            // Defaults to FALSE so that a missing record goes to the ignore branch.
            Boolean activating = Boolean.FALSE;
            if (origState != null) {
                activating = origState.isActivating();
            }
            if (activating != null && activating) {
                TelecommClient tc = (TelecommClient)this.getOwner();
                RequestState state = tc.createRequest(HtcDefinition.PROVIDER_FIELD_STATUS.PCO_SIM_REFRESH_COUNT, this.describe());
                if (state.error == null) {
                    state.read(info.logBuffer, " , refresh*");
                }
                if (state.error != null) {
                    info.error = state.error;
                }
                // Example: a count of 3 leaves the state alone. A count of 4 with provisioned true
                // writes detail success, and with false writes fail-activating.
                if (state.numericValue != null && state.numericValue >= 4L) {
                    PcoPoaRecord newState = new PcoPoaRecord();
                    newState.uid = (long)Process.myUid();
                    newState.state = origState.state;
                    newState.subState = origState.subState;
                    newState.detail = valueIccProvisioned == true ? "success" : "fail-activating";
                    long timeT = request.timestamp == 0L ? nowT : request.timestamp;
                    newState.time = this.timeAgo(this.getElapsed() - timeT);
                    info.logBuffer.append(' ').append(origState);
                    this.saveState(request, newState, info);
                }
            } else {
                info.logBuffer.append(" (ignore ").append(origState).append(')');
            }
        }
        info.enabled = true;
        return this.getElapsed() - nowT;
    }
    /**
     * Returns the current record, possibly null, as the result of the query. The state is not
     * changed.
     */
    private long handleUiQuery(ApiCall request, RequestInfo info) {
        long nowT = this.getElapsed();
        PcoPoaRecord origState = this.loadState(info);
        info.logBuffer.append(" ui query: ").append(origState);
        this.deliver(request, (Object)origState, (Bundle)null);
        return this.getElapsed() - nowT;
    }
    /**
     * Fills the monitor from the stored record only while isValid() is null, that is before any
     * value has been set. After that, saveState keeps it up to date.
     */
    private long handleReload(ApiCall request, RequestInfo info) {
        long nowT = this.getElapsed();
        TripleStringStatus holder = (TripleStringStatus)this.findMonitor(TripleStringStatus.class);
        if (holder.isValid() == null) {
            info.logBuffer.append(" reload ");
            PcoPoaRecord origState = this.loadState(info);
            holder.mcc = (origState == null ? null : origState.state);
            holder.mnc = (origState == null ? null : origState.subState);
            holder.plmn = (origState == null ? null : origState.detail);
            this.updateMonitor(TripleStringStatus.class, true, request);
        }
        return this.getElapsed() - nowT;
    }
    /**
     * On a carrier re-config with non-empty text, any stored record is reset to idle, keeping its
     * subState and detail, and an enabled PcoUpdateNotice is sent. A checking state also gets an
     * IccReaction. Empty text or no record changes nothing.
     */
    private long handleReconfig(ApiCall request, RequestInfo info) {
        boolean carrierConfigListener = true;
        long nowT = this.getElapsed();
        TextParcel packet = (TextParcel)request;
        if (TextUtils.isEmpty((CharSequence)packet.text)) {
            carrierConfigListener = false;
        }
        if (carrierConfigListener) {
            PcoPoaRecord origState = this.loadState(info);
            info.logBuffer.append(origState).append(" re-config ");
            if (origState != null) {
                if (origState.matches("checking", null, null)) {
                    submit(new IccReaction(request.getName()));
                }
                PcoUpdateNotice notice = new PcoUpdateNotice(request.getName());
                notice.enabled = true;
                // The notice copies the raw request timestamp, even zero, while the new record's
                // time falls back to now when the timestamp is zero.
                notice.timestamp = request.timestamp;
                submit(notice);
                PcoPoaRecord newState = new PcoPoaRecord();
                newState.uid = (long)Process.myUid();
                long timeT = request.timestamp == 0L ? nowT : request.timestamp;
                newState.time = this.timeAgo(this.getElapsed() - timeT);
                newState.state = "idle";
                newState.subState = origState.subState;
                newState.detail = origState.detail;
                this.saveState(request, newState, info);
                info.enabled = true;
            }
        }
        return nowT == 0L ? 0L : this.getElapsed() - nowT;
    }
    /**
     * Reads the device id through the telephony provider, creating the provider on first use. On
     * failure the error replaces info.error and null is returned, so keys get no id suffix.
     */
    private String getDeviceId(RequestInfo info) {
        if (this.deviceIdHelper == null) {
            this.deviceIdHelper = new TelephonyInfoProvider(this.getContext());
        }
        String value = null;
        try {
            value = (String)this.deviceIdHelper.callTelephony("getDeviceId", null, null);
        } catch (Throwable t) {
            info.error = t;
        }
        return value;
    }
    /**
     * Appends the formatted current date, '-', and the last up to five characters of the id. A
     * null or empty id adds only the date and dash, and a null builder is ignored.
     */
    private void appendTimestamp(StringBuilder key, String providedId) {
        if (key != null) {
            key.append(new LogDateFormatter(this.describe()).format(new Date())).append('-');
            int length = providedId == null ? 0 : providedId.length();
            if (length > 0) {
                key.append(providedId.substring(Math.max(0, length - 5)));
            }
        }
    }
    /**
     * Maps the enum to an alarm id by adding its ordinal to TIMER_ID_BASE. With a delay it
     * schedules the class after that many ms, and without one it uses the two-argument form, which
     * logTimer calls a stop. Returns the error from scheduling, or null.
     */
    private Throwable queryFlag(Enum flagId, Long delayTime, Class cls) {
        TelecommClient tc = (TelecommClient)this.getOwner();
        int timerId = flagId.ordinal() + HtcDefinition.TIMER_ID_BASE;
        return delayTime != null ? tc.scheduleAlarm(timerId, cls, false, delayTime.longValue(), false, false) : tc.scheduleAlarm(timerId, cls);
    }
    /**
     * Starts or stops the timer, then logs only when a tag is given and debug or strict mode is
     * on. A failed start is logged as a warning and a failed stop as info. The error's stack trace
     * is attached only in strict mode.
     */
    private void logTimer(ApiCall request, boolean start, Enum timerId, long delay, Class cls, String implicitFilter) {
        Throwable logged = null;
        Throwable e = this.queryFlag(timerId, start == true ? Long.valueOf(delay) : null, cls);
        boolean debugLog = implicitFilter != null && (this.isDebug() || this.isStrict());
        if (debugLog) {
            StringBuilder desc = new StringBuilder();
            this.describeTo(desc, request);
            if (e == null) {
                Log.d(implicitFilter, desc.append(" timer ").append(start == true ? "ON" : "OFF").toString());
            } else {
                desc.append(" fail to issue ").append(start == true ? "start" : "stop").append(" command");
                if (this.isStrict()) {
                    logged = e;
                }
                if (start == true) {
                    Log.w(implicitFilter, desc.toString(), logged);
                } else {
                    Log.i(implicitFilter, desc.toString(), logged);
                }
            }
        }
    }
    /**
     * Uses the tag "TcScPcoTmr" when logIt is true. The activation timer lasts 300000 ms, which is
     * five minutes, and fires a PcoRequest.
     */
    private void setTimer(ApiCall request, boolean start, boolean logIt) {
        String implicitFilter = logIt == true ? (this.describe() + "Tmr") : null;
        this.logTimer(request, start, PcoTimerId.TIMER_ID_PCO_ACTIVATION, 300000L, PcoRequest.class, implicitFilter);
    }
    private long handleCall(ApiCall request, RequestInfo info) {
        long nowT = this.getElapsed();
        info.logBuffer.append("call");
        // Gets or creates the BooleanStatus monitor that onResult also creates. The current code
        // and state are only logged when that monitor's isValid() passes sameBoolean against TRUE.
        BooleanStatus holder = (BooleanStatus)this.getOrCreateMonitor(BooleanStatus.class, request);
        if (sameBoolean(holder.isValid(), Boolean.TRUE)) {
            PcoPoaRecord origState = this.loadState(info);
            info.logBuffer.append(' ');
            if (this.timerActive) {
                info.logBuffer.append(this.lastPcoCode).append('/');
            }
            info.logBuffer.append(origState);
            // the states are only inspected here, nothing is changed
            if (origState == null || origState.matches("POA", null, "requesting") || origState.matches("POA", null, "rebooting")) {
            } else if (origState.matches("POA", null, "2nd-rebooting")) {
            }
        }
        return nowT == 0L ? 0L : this.getElapsed() - nowT;
    }
    /**
     * Creates the state table lazily, so the database is touched only once a handler needs state.
     */
    private DbTable initMonitors() {
        if (this.stateStore == null) {
            this.stateStore = new DbTable(PcoPoaRecord.class, this.describe());
        }
        return this.stateStore;
    }
    /**
     * Returns the cached record while stateLoaded is true. Otherwise it queries the table and
     * caches the first row, or null for no rows. If the query fails, stateLoaded stays false so
     * the next call tries again, the previous cached record is returned, and only the first error
     * is kept.
     */
    private PcoPoaRecord loadState(RequestInfo info) {
        if (!this.stateLoaded) {
            try {
                LinkedList list = PcoPoaRecord.queryList(this, this.initMonitors(), true);
                this.currentState = (list == null || list.size() <= 0 ? null : (PcoPoaRecord)list.getFirst());
                this.stateLoaded = true;
            } catch (Throwable t) {
                if (info.error == null) {
                    info.error = t;
                }
            }
        }
        return this.currentState;
    }
    /**
     * Persists a new state. The monitor is updated first, a success record also triggers a
     * StateQuery, and then the row is saved and cached. Finally a CallRequest is queued, which
     * handleRemoveStates turns into a trim of old state rows.
     */
    private void saveState(ApiCall request, PcoPoaRecord newState, RequestInfo info) {
        if (newState != null) {
            TripleStringStatus holder = (TripleStringStatus)this.findMonitor(TripleStringStatus.class);
            holder.mcc = newState.state;
            holder.mnc = newState.subState;
            holder.plmn = newState.detail;
            this.updateMonitor(TripleStringStatus.class, true, request);
        }
        if (newState != null && newState.matches("POA", null, "success")) {
            StateQuery query = new StateQuery(request.getName());
            query.timestamp = request.timestamp;
            // Keeps an earlier error in preference to the submit error, so the first failure of
            // this request is the one reported.
            Throwable submitError = submit(query);
            if (info.error == null) {
                info.error = submitError;
            }
        }
        try {
            PcoPoaRecord.saveRecord(this, this.initMonitors(), newState);
        } catch (Throwable t) {
            info.error = t;
        }
        this.currentState = newState;
        // The new record is cached but marked unloaded, so the next loadState reads it back from
        // the database instead of trusting this copy.
        this.stateLoaded = false;
        info.logBuffer.append(" -> ").append(newState);
        info.enabled = true;
        // The "d." suffix marks the request as derived from this one, and it inherits the original
        // timestamp.
        CallRequest packet = new CallRequest(request.getName() + "d.");
        packet.timestamp = request.timestamp;
        sendRequest(packet, null);
    }
    /**
     * Trims old state rows. Each removed id is logged, for example " remove 2 states: 5 6". A
     * failed trim returns 0 so no timing is logged, and an earlier error is kept.
     */
    private long handleRemoveStates(ApiCall request, RequestInfo info) {
        Long[] removedStates = null;
        long nowT = this.getElapsed();
        try {
            removedStates = PcoPoaRecord.trimRecords(this, this.initMonitors());
        } catch (Throwable t) {
            if (info.error == null) {
                info.error = t;
            }
        }
        if (removedStates != null) {
            info.logBuffer.append(" remove ").append(removedStates.length).append(" states:");
            for (int i = 0; i < removedStates.length; ++i) {
                Long item = removedStates[i];
                info.logBuffer.append(' ').append(item);
            }
        } else {
            nowT = 0L;
        }
        return nowT == 0L ? 0L : this.getElapsed() - nowT;
    }
    /**
     * Creates the packet table lazily under the same describe() name used for the state table.
     */
    private DbTable getRecordStore() {
        if (this.recordStore == null) {
            this.recordStore = new DbTable(PcoPacket.class, this.describe());
        }
        return this.recordStore;
    }
    /**
     * Stores one server reply as a PcoPacket. It holds the HTTP code if present, the sub-service,
     * the request key as requestId, the reply correlation id and the raw bytes. A non-null
     * correlation id replaces the cached latest id. A ReloadRequest is then queued, which
     * handleRemoveRecords turns into pruning of old packets.
     */
    private void saveRecord(ApiCall request, Long timestamp, Integer httpCode, String subService, String inputId, String outputId, byte[] packet, Throwable error, RequestInfo info) {
        PcoPacket record = new PcoPacket();
        if (httpCode != null) {
            record.httpCode = httpCode.longValue();
        }
        record.subService = subService;
        record.requestId = inputId;
        record.correlation = outputId;
        record.packet = packet;
        long since = timestamp == null ? 0L : timestamp;
        // A null or zero timestamp passes age 0 to timeAgo. Otherwise the age is elapsed minus
        // timestamp, for example 12500 − 10000 = 2500 ms.
        record.date = this.timeAgo(since == 0L ? since : this.getElapsed() - since);
        try {
            int rowId = PcoPacket.copyAndInsert(this, this.getRecordStore(), record);
            info.logBuffer.append(" (");
            if (packet != null) {
                info.logBuffer.append(packet.length);
            } else {
                // For a missing packet the log shows "null" instead of a length.
                info.logBuffer.append((String)null);
            }
            info.logBuffer.append(" -> ").append(rowId).append(')');
        } catch (Throwable t) {
            info.error = t;
        }
        if (outputId != null) {
            this.recordCached = true;
            this.cachedRecordId = outputId;
        }
        ReloadRequest trimRequest = new ReloadRequest(request.getName() + "d.");
        sendRequest(trimRequest, null);
    }
    /**
     * Returns the cached correlation id. If none is cached, it queries the packet table and takes
     * the correlation of the first row. An empty table leaves the cache unset, so the next call
     * queries again, and null is returned.
     */
    private String getLatestRecordId(RequestInfo info) {
        if (!this.recordCached) {
            LinkedList list = null;
            try {
                list = PcoPacket.queryPackets(this, this.getRecordStore(), true);
            } catch (Throwable t) {
                info.error = t;
            }
            if (list != null && list.size() > 0) {
                PcoPacket record = (PcoPacket)list.getFirst();
                if (record != null) {
                    this.recordCached = true;
                    this.cachedRecordId = record.correlation;
                }
            }
        }
        return this.cachedRecordId;
    }
    /**
     * Prunes stored packets in the same way handleRemoveStates trims states. Removed ids are
     * logged, and a failure returns 0 while keeping any earlier error.
     */
    private long handleRemoveRecords(ApiCall request, RequestInfo info) {
        Long[] removedRecords = null;
        long nowT = this.getElapsed();
        try {
            removedRecords = PcoPacket.pruneOldPackets(this, this.getRecordStore());
        } catch (Throwable t) {
            if (info.error == null) {
                info.error = t;
            }
        }
        if (removedRecords != null) {
            info.logBuffer.append(" remove ").append(removedRecords.length).append(" records:");
            for (int i = 0; i < removedRecords.length; ++i) {
                Long item = removedRecords[i];
                info.logBuffer.append(' ').append(item);
            }
        } else {
            nowT = 0L;
        }
        return nowT == 0L ? 0L : this.getElapsed() - nowT;
    }
    /**
     * Appends the reply summary in the form " for <state> [status] text.code". Text and code are
     * left out when null, and nothing after the state is logged without a status. A null state
     * logs " abandon: null".
     */
    private void logOrderInfo(PcoPoaRecord newState, Integer status, String text, String code, RequestInfo info) {
        if (newState != null) {
            info.logBuffer.append(" for ").append(newState);
            if (status != null) {
                info.logBuffer.append(" [").append(status).append("] ");
                if (text != null) {
                    info.logBuffer.append(text);
                }
                info.logBuffer.append('.');
                if (code != null) {
                    info.logBuffer.append(code);
                }
            }
        } else {
            info.logBuffer.append(" abandon: ").append(newState);
        }
    }

    static {
        // Request types accepted outside restricted mode. This list contains every type that
        // postProcess dispatches except the five in the restricted list.
        PcoCallHandler.supportedClassesTrue = new Class[] {ApiCallRetained.class, MessageParcel.class, RenewRequest.class, TextOnlyParcel.class, ActiveParcel.class, UserInputParcel.class, RoamingSignaling.class, TagParcel.class, SystemServiceState.class, CodeLabelParcel.class, PcoRequest.class, SimEvent.class, OperatorNumberParcel.class, ClearFailureEvent.class, TextParcel.class, CallRequest.class, ReloadRequest.class, CallEvent.class};
        // The five types accepted in restricted mode are the reply-carrying requests whose results
        // the lookup, boot, validate and release handlers read.
        PcoCallHandler.supportedClassesFalse = new Class[] {IndexParcel.class, LookupRequest.class, BootTimeRequest.class, ContactParcelBo.class, ContactParcelBq.class};
        // The single monitored type, kept in sync by saveState and handleReload.
        PcoCallHandler.optionalClasses = new Class[] { TripleStringStatus.class };
    }
}
