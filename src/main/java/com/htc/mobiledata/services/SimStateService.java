/*
 * Keeps per-slot APN and SIM records in step with the device by posting an IMSI query and a SIM
 * query under one shared sequence number, plus a single history read. requestSimQueries opens a
 * round and queues state queries. onImsiUpdate, onSimUpdate and processSimResult accept the
 * replies and update the sequence and record fields they share. Once the IMSI reply and either a
 * SIM reply or the history are in, buildSimResult groups the IMSI entries by subscription and slot
 * and reconciles each group with the SIM strings and the stored records. It then commits the
 * result, writes it back as history and posts change notices when notifyChanges sees a difference.
 * drainResponses answers queued state queries once the committed round reaches the round each
 * query was tagged with.
 */
package com.htc.mobiledata.services;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.htc.apputil.ServiceRequest;
import com.htc.mobiledata.MobileDataUtils;

import java.util.Date;
import java.util.LinkedList;

/**
 * The handlers below share the sequence, flag and record fields, so each handler reads the state
 * left by the replies handled before it.
 */
public class SimStateService extends ServiceRequest._ServiceComponent 
{
    @Override
    public String getLogTag() {
        // The same tag is used for the mismatch warnings that checkSimEntry writes with Log.w.
        return "MdScSimSt";
    }
    
    @Override
    protected Class[] getRequestTypes() {
        // Accepted requests are boot-up, SIM state change and SIM state query; of these, only the
        // query kind is queued for an answer in requestSimQueries.
        return stateRequestTypes;
    }
    
    @Override
    protected Class[] getResultTypes() {
        // Returns the three request classes this component posts itself, in requestSimQueries and
        // sendHistoryRequest.
        return queryRequestTypes;
    }
    
    @Override
    public com.htc.apputil.WorkRequest createTask() {
    	return new SimResponseTask(this);
    }
    
    /**
     * The waiting flag comes back as passed, because drainResponses also returns its flag
     * unchanged. The log builder collects a one-line trace of the path taken, such as " query-init
     * 1" or " read-reload waiting".
     */
    boolean requestSimQueries(ServiceRequest._ServiceComponent.Request request, boolean pending,
            boolean waiting, StringBuilder log) {
        boolean queried;
        // Query again when nothing is known yet or when asked to
        if ((lastImsiSeq == null && pendingImsiQuery == null) || pending) {
            log.append(" query");
            if (lastImsiSeq == null && pendingImsiQuery == null) {
                log.append("-init");
            }
            // The new number continues from the newest one known. With nothing known it is 0+1 =
            // 1. With lastImsiSeq 4 and nothing pending it is 5. With query 5 still pending it is
            // 6, so a late reply to 5 is still accepted but leaves the query pending.
            Long seq = (pendingImsiQuery != null ? pendingImsiQuery : 
                        lastImsiSeq != null ? lastImsiSeq : 0) + 1;
            // Set before posting so that isNewerSeq can judge a reply to this round against it.
            pendingImsiQuery = seq;
            final long myImsiSeq = seq;
            log.append(' ');
            log.append(myImsiSeq);
            // Posted names add a per-kind suffix to the incoming name: 1. IMSI query, 2. SIM
            // query, 3. history read, 4. history write, 5. to 10. change notices.
            RqojSimQueryAllImsi imsiRequest = new RqojSimQueryAllImsi(request.getName()+"1.");
            imsiRequest.queryId = myImsiSeq;
            imsiRequest.request = request;
            post(imsiRequest);
            // The SIM query shares the IMSI sequence so each handler can match its reply against
            // this query.
            expectedSimSeq = myImsiSeq;
            
            RqojSimQueryPerform2 simRequest = new RqojSimQueryPerform2(request.getName()+"2.");
            simRequest.queryId = myImsiSeq;
            simRequest.request = request;
            post(simRequest);
            
            // A null dbQueried means the history was never requested. The read is posted once,
            // with complete true and the round number as timestamp, and dbQueried stays false
            // until processSimResult or buildSimResult sets it true.
            if (dbQueried == null) {
                RqojSimHistoryAccess2 dbRequest = new RqojSimHistoryAccess2(request.getName()+"3.");
                dbRequest.timestamp = myImsiSeq;
                dbRequest.complete = true;
                dbRequest.request = request;
                post(dbRequest);
                dbQueried = false;
            }
            queried = true;
        } else {
            queried = false;
        }
        // State queries wait until the results of the current query are known
        if (request instanceof RqojSimStateQuery) {
            if (waitingResponses == null) {
                waitingResponses = new LinkedList<TimedRequest>();
            }
            TimedRequest queued = new TimedRequest();
            queued.request = request;
            // The query is tagged with the round that will answer it: the open query if there is
            // one, else the last IMSI reply. Example: with query 5 pending, the tag is 5, and
            // drainResponses releases the query once committedSimSeq is at least 5.
            queued.queuedAt = (pendingImsiQuery != null ? pendingImsiQuery : lastImsiSeq);
            waitingResponses.add(queued);
        }
        if (!queried) {
            log.append(" read");
            // Without a new query, answers go out now only when an IMSI reply is known, none is
            // pending and getHostService sees a SIM reply or finished history. The other branches
            // only log which input is still missing.
            boolean serverReady = (lastImsiSeq != null && pendingImsiQuery == null);
            if (serverReady && (serverReady = getHostService())) {
                waiting = drainResponses(waiting, log);
            } else if (lastImsiSeq == null) {
                log.append("-init waiting");
            } else if (pendingImsiQuery != null) {
                log.append("-reload waiting");
            } else {
                log.append(" waiting imsi");
                if (dbQueried == null || !dbQueried) {
                    log.append("+db");
                }
            }
        }
        return waiting;
    }
    
    /**
     * A SIM reply is kept only when isNewerSeq places it within the open SIM query. Results are
     * built only if the IMSI reply for the same or a later round is already in. Otherwise the
     * pairs wait in simPairs for onImsiUpdate to use.
     */
    boolean onSimUpdate(ServiceRequest._ServiceComponent.Request request, long seq, String[] pairs,
            boolean waiting, StringBuilder log) {
        log.append(' ');
        log.append(seq);
        if (isNewerSeq(seq, simSeq, expectedSimSeq)) {
            boolean first = (simSeq == null);
            simSeq = seq;
            // isNewerSeq is true only when expectedSimSeq is set, so this equals never meets null.
            // A reply older than the expected one is stored but keeps the expectation open, and
            // that open state is passed on as the reload argument.
            if (expectedSimSeq.equals(simSeq)) {  // The expected result arrived
                expectedSimSeq = null;
            }
            simPairs = pairs;
            // Example: with lastImsiSeq 5, SIM reply 5 builds at once, while SIM reply 6 only logs
            // " waiting sim".
            boolean serverReady = (lastImsiSeq != null && lastImsiSeq >= seq);
            if (serverReady) {
                waiting = buildSimResult(request, true, false, false, first, expectedSimSeq != null, waiting, log);
                waiting = drainResponses(waiting, log);
            } else {
                log.append(" waiting sim");
                if (dbQueried == null || !dbQueried) {
                    log.append("+db");
                }
            }
        } else {
            log.append(" invalid(")
                    .append(simSeq).append('/').append(expectedSimSeq)
                    .append(')');
        }
        return waiting;
    }
    
    /**
     * The IMSI reply is the one that can trigger a build without a SIM reply, as long as
     * getHostService finds the history finished. A rejected reply still returns true for waiting.
     */
    boolean onImsiUpdate(ServiceRequest._ServiceComponent.Request request, long seq, LinkedList entries,
            boolean waiting, StringBuilder log) {
        log.append(' ');
        log.append(seq);
        if (isNewerSeq(seq, lastImsiSeq, pendingImsiQuery)) {
            boolean first = (lastImsiSeq == null);
            lastImsiSeq = seq;
            // Reached only after isNewerSeq returned true, which needs a non-null
            // pendingImsiQuery. A match closes the round, and a reply to an older round leaves it
            // open.
            if (pendingImsiQuery.equals(lastImsiSeq)) { //If match clear pending query
                pendingImsiQuery = null;
            }
            // Replaces the previous entries as a whole; buildSimResult reads this list on every
            // build.
            imsiItems = entries;
            boolean serverReady = getHostService();
            if (serverReady) {
                waiting = buildSimResult(request, false, true, false, first, pendingImsiQuery != null, waiting, log);
                waiting = drainResponses(waiting, log);
            } else {
                log.append(" waiting imsi");
                if (dbQueried == null || !dbQueried) {
                    log.append("+db");
                }
            }
        } else {
            // A rejected IMSI reply forces waiting to true, whereas a rejected SIM reply leaves
            // the flag as passed.
            waiting = true;
            log.append(" invalid(")
                    .append(lastImsiSeq).append('/').append(pendingImsiQuery)
                    .append(')');
        }
        return waiting;
    }

    
    /**
     * Handles the history read. With no build yet (committedSimSeq null), the entries become the
     * stored baseline that selectTimedEntry and selectExtendedEntry fall back on. After a build,
     * notifyChanges compares them against the committed records but does not store them. When
     * pendingNotify is false, a build has already notified, so the entries are skipped.
     */
    final boolean processSimResult(ServiceRequest._ServiceComponent.Request request, long resultSeq,
            LinkedList dbEntries, boolean waiting, StringBuilder log) {
        if (dbQueried == null) {
        }
        // Only the false state (read posted, not finished) moves to true here; null is left as it
        // is.
        if (dbQueried != null && !dbQueried) {
            dbQueried = true;
        }
        if (pendingNotify != null && !pendingNotify) {
            log.append(" not required");
        } else {
            LinkedList simApns = new LinkedList();
            LinkedList simExtras = new LinkedList();
            waiting = collectHandles(request, dbEntries, simApns, simExtras, waiting, log);
            // Empty lists become null, matching buildSimResult, so the stored lists are either
            // null or non-empty.
            if (simApns.size() <= 0) {
                simApns = null;
            }
            if (simExtras.size() <= 0) {
                simExtras = null;
            }
            
            // Set before notifying so that a later history reply only logs " not required".
            pendingNotify = false;
            if (committedSimSeq == null) {
                simRecords = simApns;
                simExtraRecords = simExtras;
                if (lastImsiSeq == null) {
                    log.append(" waiting sim");
                    if (simSeq == null) {
                        log.append("+imsi");
                    }
                } else {
                    log.append(" waiting imsi");
                }
            } else {
                notifyChanges(request, simApns, simExtras, log);
            }
        }
        return waiting;
    }
    
    /**
     * The incoming request kinds that getRequestTypes reports.
     */
    private static final Class[] stateRequestTypes = {
        ServiceRequest._ServiceComponent.BootUpRequest.class,
        RqojSimStateChanged.class,
        RqojSimStateQuery.class,
    };
    /**
     * The query kinds this component posts and lists as result types.
     */
    private static final Class[] queryRequestTypes = {
        RqojSimQueryAllImsi.class,
        RqojSimQueryPerform2.class,
        RqojSimHistoryAccess2.class,
    };
    
    /**
     * These are the slot keys that notifyChanges walks, in order. A record with a null slot is
     * compared under the null key, and records with any other slot number are never compared.
     */
    private static final Long[] stateSlots = {null, 0L, 1L, 2L};

    /**
     * Sequence of the last accepted SIM reply, null until one is accepted. A non-null value makes
     * buildSimRange use checkSimEntry instead of addSimEntries.
     */
    private Long simSeq;
    /**
     * Holds two strings per slot: index slot*2 is checked as the APN-side value and slot*2+1 as
     * the SIM-side value.
     */
    private String[] simPairs;
    /**
     * lastImsiSeq is the newest accepted IMSI reply, pendingImsiQuery the newest posted query
     * still unanswered, and expectedSimSeq the SIM reply still awaited. Each is null when it does
     * not apply.
     */
    private Long lastImsiSeq, expectedSimSeq, pendingImsiQuery;
    /**
     * Entries of the last accepted IMSI reply, read as Account objects by buildSimResult.
     */
    private LinkedList imsiItems;
    /**
     * Three states: null means the history read was never posted, false means posted but
     * unfinished, and true means finished or written by buildSimResult.
     */
    private Boolean dbQueried;
    
    /**
     * Null before any build or history reply. True when a build skipped notifying because history
     * was unfinished. False once a notify step has run.
     */
    private Boolean pendingNotify;
    /**
     * The simSeq value at the last build, null if that build had no SIM reply. drainResponses
     * answers only queries tagged at or below it.
     */
    private Long committedSimSeq;
    /**
     * The committed ApnStateInfo and SimStateInfo lists, null when empty. They are the data sent
     * to answered queries and the old side compared in notifyChanges.
     */
    private LinkedList simRecords, simExtraRecords;
    /**
     * Queued state queries in arrival order, created on first use and released from the front.
     */
    private java.util.LinkedList<TimedRequest> waitingResponses;


    /**
     * Makes no call: returns true when a SIM reply has been accepted or dbQueried is true.
     */
    private boolean getHostService() {
        boolean available = (simSeq != null);
        if (!available) {
            if (dbQueried != null && dbQueried) {
                available = true;
            }
        }
        return available;
    }
    
    /**
     * Answers queued queries from the front until it meets one tagged with a later round than
     * committedSimSeq. The waiting flag is returned unchanged.
     */
    private boolean drainResponses(boolean waiting, StringBuilder log) {
        if (waitingResponses != null) {
            int responded = 0;
            long allowed = 0L;
            Object[] data = null;
            if (committedSimSeq != null) {
                allowed = committedSimSeq;
                data = new Object[] { simRecords, simExtraRecords };
            }
            // Example: with committedSimSeq 5 and queries tagged 4, 5, 6, the first two are
            // answered and 6 stays queued. With no committed round, allowed is 0 and nothing is
            // answered.
            while (allowed > 0L && waitingResponses.size() > 0) {
                TimedRequest next = waitingResponses.get(0);
                if (next == null) {
                    waitingResponses.remove(0);
                    continue;
                }
                
                if (next.queuedAt <= allowed) {
                    waitingResponses.remove(0);
                    if (next.request != null) {
                        // Each answer carries the committed APN and SIM lists as one two-element
                        // array, and every answer in the same pass shares that array.
                        respond(next.request, data, null);
                        responded ++;
                    }
                } else {
                    break;
                }
            }
            if (waitingResponses.size() > 0) {
                log.append(" keep waiting");
            } else {
                log.append(" responded");
                // Logs " responded" for one answer, " responded(with 2 others)" for three, and "
                // responded(0)" when the queue emptied of null entries only.
                if (responded > 1) {
                    log.append("(with ").append(responded-1).append(" others)");
                } else if (responded < 1) {
                    log.append('(').append(responded).append(')');
                }
            }
        } else {
            log.append(", no response"); 
        }
        return waiting;
    }
    
    /**
     * Builds one APN list and one SIM list from the IMSI entries, notifies if history is finished,
     * commits the lists as the new stored records and writes them back as history. The boolean
     * passed as notify is threaded through the helpers, which may set it true, and is then
     * returned.
     */
    private boolean buildSimResult(ServiceRequest._ServiceComponent.Request request,
            boolean simChanged, boolean imsiChanged, boolean queried, 
            boolean first, boolean reload, boolean notify, StringBuilder log) {
        LinkedList apns = new LinkedList();
        LinkedList extras = new LinkedList();
        if (imsiItems != null && imsiItems.size() > 0) {
            // Consecutive entries with equal subId and slot form one group; consecutive null
            // entries form a group of their own. Example: [sub1/slot0, sub1/slot0, sub2/slot1]
            // gives ranges 0..1 and 2..2.
            int idxHead = 0, idxNext = 1;
            Account prevEntry = (Account) imsiItems.get(0);
            while (idxNext < imsiItems.size()) {
                Account nextEntry = (Account) imsiItems.get(idxNext);
                boolean compatible;
                if (prevEntry != null) {
                    compatible = (nextEntry != null
                            && sameLong(prevEntry.subId, nextEntry.subId)
                            && sameInteger(prevEntry.slot, nextEntry.slot));
                } else {
                    compatible = (nextEntry == null);
                }
                // prevEntry moves only when a group ends, so each entry is compared with the first
                // entry of its group.
                if (!compatible) {
                    notify = buildSimRange(request, apns, extras, imsiItems, idxHead, idxNext-1, notify, log);
                    idxHead = idxNext;
                    prevEntry = nextEntry;
                }
                idxNext ++;
            }
            // The loop closes groups only on a change, so the last group is built here. A single
            // entry gives the range 0..0.
            notify = buildSimRange(request, apns, extras, imsiItems, idxHead, idxNext-1, notify, log);
        }
        if (apns.size() <= 0) {
            apns = null;
        }
        if (extras.size() <= 0) {
            extras = null;
        }
        // Until the history read has finished, nothing is compared. pendingNotify is left true so
        // that processSimResult does the comparison when the history arrives.
        if (dbQueried == null || !dbQueried) {
            pendingNotify = true;
        } else if (notifyChanges(request, apns, extras, log)) {
            pendingNotify = false;
        }
        simRecords = apns;
        simExtraRecords = extras;
        // From here on, drainResponses can answer queries tagged up to this round.
        committedSimSeq = simSeq;
        notify = sendHistoryRequest(request, apns, extras, notify, log);
        // Set after the write is posted; it marks the history as settled even if the read has not
        // yet replied.
        dbQueried = true;
        return notify;
    }
    
    /**
     * From the IMSI entries in idxHead..idxTail inclusive, the first TimedStateInfo and the first
     * ExtendedStateInfo are used; any later ones of the same kind are ignored.
     */
    private boolean buildSimRange(ServiceRequest._ServiceComponent.Request request, LinkedList apns,
            LinkedList extras, LinkedList entries, int idxHead, int idxTail, boolean notify, StringBuilder log) {
        TimedStateInfo timedEntry = null;
        ExtendedStateInfo extendedEntry = null;
        for (int idx = idxHead; idx <= idxTail; idx ++) {
            Account state = (Account) entries.get(idx);
            if (state != null) {
                if (state instanceof TimedStateInfo) {
                    if (timedEntry == null) {
                        timedEntry = (TimedStateInfo) state;
                    }
                } else if (state instanceof ExtendedStateInfo) {
                    if (extendedEntry == null) {
                        extendedEntry = (ExtendedStateInfo) state;
                    }
                }
            }
        }
        if (simSeq != null) {
            Account srcApi = null;
            int arrayBase = 0;
            if (timedEntry != null) {
                srcApi = timedEntry;
            } else if (extendedEntry != null) {
                srcApi = extendedEntry;
            }
            // The slot is taken from the timed entry first, then the extended one, and picks the
            // pair of strings. Example: slot 1 reads simPairs[2] and simPairs[3]; with only three
            // strings the SIM-side value stays null. A missing slot reads indexes 0 and 1.
            if (srcApi != null && srcApi.slot != null) {
                arrayBase = srcApi.slot * 2;
            }
            String apnPair = null, simPair = null;
            if (simPairs != null) {
                if (arrayBase < simPairs.length) {
                    apnPair = simPairs[arrayBase];
                }
                arrayBase ++;
                if (arrayBase < simPairs.length) {
                    simPair = simPairs[arrayBase];
                }
            }
            notify = checkSimEntry(request, apns, extras, 
                    timedEntry, apnPair, extendedEntry, simPair, notify, log);
        } else {
            notify = addSimEntries(request, apns, extras, 
                    timedEntry, extendedEntry, notify, log);
        }
        return notify;
    }
    
    /**
     * Checks one group against its pair of SIM strings and adds at most one APN record and one SIM
     * record. apnEmptied marks an APN record whose empty IMSI is filled from the SIM value.
     * simCorrected marks a SIM record that takes the SIM value. Either one sets notify.
     */
    private boolean checkSimEntry(ServiceRequest._ServiceComponent.Request request, LinkedList apns,
            LinkedList extras, TimedStateInfo timedEntry, String expectedApn, 
            ExtendedStateInfo extendedEntry, String expectedSim, boolean notify,
            StringBuilder log) {
        Account apiSample = null;
        Long queueAt = null, durationAt = null;
        // queueAt and durationAt are the subId and slot used as the lookup key into the stored
        // records.
        if (timedEntry != null || extendedEntry != null) {
            apiSample = (timedEntry == null ? extendedEntry : timedEntry);
            if (apiSample != null) {
                queueAt = apiSample.subId;
                if (apiSample.slot != null) {
                    durationAt = apiSample.slot.longValue();
                }
            }
        }
        boolean apnEmptied = false, simCorrected;
        // Only a non-empty SIM-side value is checked; otherwise both flags stay false and the
        // group is kept as reported.
        if (!TextUtils.isEmpty(expectedSim)) {
            StringBuilder sb = new StringBuilder();
            describeRequest(sb, request);
            sb.append(" check");
            if (apiSample != null) {
                sb.append(' ');
                appendInt(sb, apiSample.slot);
                sb.append('.');
                appendLong(sb, apiSample.subId);
            }
            sb.append(':');
            if (timedEntry != null) {
                // Timed entry already holds the SIM value: nothing is corrected, and a warning is
                // logged only if a non-empty APN-side value differs.
                if (TextUtils.equals(timedEntry.imsi, expectedSim)) {
                    if (!TextUtils.isEmpty(expectedApn) && !TextUtils.equals(expectedApn, expectedSim)) {
                        sb.append(' ');
                        sb.append(extendedEntry).append(" <- ")
                                .append(timedEntry).append(" <- ");
                        appendTruncated(sb, expectedApn, null);
                    } else {
                        sb = null;
                    }
                    simCorrected = false;
                } else if (TextUtils.isEmpty(expectedApn) && TextUtils.isEmpty(timedEntry.imsi)) {
                    simCorrected = false;
                    apnEmptied = (expectedSim != null);
                    sb = null;
                } else {
                    // The timed IMSI differs from the SIM value, so the SIM record is corrected. A
                    // warning is logged unless the timed IMSI equals the APN-side value.
                    if (!TextUtils.equals(timedEntry.imsi, expectedApn)) {
                        sb.append(' ');
                        sb.append(timedEntry).append(" not ");
                        appendTruncated(sb, expectedApn, null);
                    } else {
                        sb = null;
                    }
                    simCorrected = !TextUtils.isEmpty(expectedSim);
                }
            } else if (extendedEntry != null) {
                // With only an extended entry, an empty IMSI is filled and a different IMSI is
                // only warned about.
                if (TextUtils.isEmpty(extendedEntry.imsi)) {
                    simCorrected = !TextUtils.isEmpty(expectedSim);
                    sb = null;
                } else if (!TextUtils.equals(extendedEntry.imsi, expectedSim)) {
                    sb.append(' ');
                    sb.append(extendedEntry).append(" <- ");
                    appendTruncated(sb, expectedSim, null);
                    simCorrected = false;
                } else {
                    sb = null;
                    simCorrected = false;
                }
            } else {
                // Neither entry exists: both strings are logged and nothing is corrected.
                sb.append(" <- ");
                appendTruncated(sb, expectedApn, null);
                sb.append(" + ");
                appendTruncated(sb, expectedSim, null);
                simCorrected = false;
            }
            if (sb != null) {
                Log.w(getLogTag(), sb.toString());
            }
            notify = notify || apnEmptied || simCorrected;
        } else {
            simCorrected = false;
        }
        
        TimedStateInfo apn = null, selectApn;
        ExtendedStateInfo sim = null, selectSim;
        MdServiceComponent service = getService();
        // Keep the record read from the database or add a corrected one
        int selfApi = (service != null ? 
                service.getHostService() : MobileDataUtils.getApiLevel());
        // The APN record is a copy of the timed entry, so the IMSI entries themselves are not
        // changed.
        if (timedEntry != null || apnEmptied) {
            apn = new TimedStateInfo(timedEntry);
            if (timedEntry == null) {
                apn.state = selfApi;
                if (extendedEntry != null) {
                    apn.slot = extendedEntry.slot;
                    apn.subId = extendedEntry.subId;
                }
            }
            boolean imsiChanged = false;
            if (apnEmptied) {
                apn.imsi = expectedSim;
                imsiChanged = true;
            }
            if (imsiChanged) {
                // mccMnc is kept only when the new IMSI starts with it. Example: IMSI "12345…"
                // keeps mccMnc "123" but clears "999". An empty mccMnc is also cleared.
                Boolean state = matchPrefix(apn.imsi, apn.mccMnc);
                if (state == null || !state.booleanValue()) {
                    apn.mccMnc = null;
                }
            }
        }
        // May replace the record or fill it from the stored APN record with the same subId and
        // slot.
        selectApn = selectTimedEntry(apn, queueAt, durationAt);
        
        // Add sim record
        if (extendedEntry != null || simCorrected) {
            sim = new ExtendedStateInfo(extendedEntry);
            if (extendedEntry == null && timedEntry != null) {
                sim.slot = timedEntry.slot;
                sim.subId = timedEntry.subId;
            }
            if (simCorrected) {
                sim.imsi = expectedSim;
            }
            if (simCorrected) {
                Boolean state = matchPrefix(sim.imsi, sim.mccMnc);
                if (state == null || !state.booleanValue()) {
                    sim.mccMnc = null;
                }
            }
        }
        // With no SIM strings for this slot, selectExtendedEntry may take the stored SIM record
        // instead of the reported one.
        if (expectedApn == null && expectedSim == null) {
            selectSim = selectExtendedEntry(selectApn, sim, queueAt, durationAt);
        } else {
            selectSim = sim;
        }

        if (log != null) {
            // Six flags: position 1 is set when no SIM strings were found, 3 is apnEmptied and 6
            // is simCorrected; the rest print 0. Example: " [100000]".
            log.append(" [");
            appendFlag(log, (expectedApn == null && expectedSim == null));
            appendFlag(log, false);
            appendFlag(log, apnEmptied);
            appendFlag(log, false);
            appendFlag(log, false);
            appendFlag(log, simCorrected);
            log.append(']');
        }

        if (selectApn != null) {
            ApnStateInfo apnEntry = (ApnStateInfo) convertEntry(selectApn, ApnStateInfo.class);
            if (apnEntry != null) {
                // blocked records that the IMSI was filled from the SIM value; it is stored and
                // written to history as apnRequested.
                apnEntry.blocked = apnEmptied;
                if (log != null) {
                    log.append(' ').append(apnEntry);
                }
                apns.add(apnEntry);
            }
        }
        if (selectSim != null) {
            SimStateInfo simEntry = (SimStateInfo) convertEntry(selectSim, SimStateInfo.class);
            if (simEntry != null) {
                // active records that the SIM value was applied; it is stored and written to
                // history as apnRequested.
                simEntry.active = simCorrected;
                if (log != null) {
                    log.append(' ').append(simEntry);
                }
                extras.add(simEntry);
            }
        }
        return notify;
    }
    
    /**
     * Returns a copy of apn, possibly merged with the first stored APN record whose startTime and
     * endTime equal queueAt and durationAt, which hold the subId and slot after convertEntry.
     */
    private TimedStateInfo selectTimedEntry(TimedStateInfo apn, Long queueAt, Long durationAt) {
        TimedStateInfo selectApn = (apn != null ? new TimedStateInfo(apn) : null);
        if (simRecords != null) {
            // Take the first stored record of the same subscription and slot
            ApnStateInfo addApn = null;
            for (ApnStateInfo state: (LinkedList<ApnStateInfo>) simRecords) {
                if (state != null) {
                    if (addApn == null && sameLong(queueAt, state.startTime)
                            && sameLong(durationAt, state.endTime)) {
                        addApn = state;
                    }
                }
            }
            if (addApn != null) { 
                if (selectApn != null) {
                    // corrected is true when the current enabled is false, when it is unset while
                    // the stored one is set, or when slotId is null or 1.
                    boolean corrected;
                    if (addApn.enabled == null) {
                        corrected = (selectApn.enabled != null && !selectApn.enabled);
                    } else {
                        corrected = (selectApn.enabled == null || !selectApn.enabled);
                    }
                    corrected = corrected || (selectApn.slotId == null ||
                            selectApn.slotId == 1);
                    // A corrected record with all six text fields empty takes them from the stored
                    // record, following the field mapping of convertEntry.
                    if (corrected && TextUtils.isEmpty(selectApn.boundImsi) && 
                            TextUtils.isEmpty(selectApn.imsi) && 
                            TextUtils.isEmpty(selectApn.mccMnc) && 
                            TextUtils.isEmpty(selectApn.apnName) && 
                            TextUtils.isEmpty(selectApn.note) && 
                            TextUtils.isEmpty(selectApn.carrierName)) {
                        selectApn.boundImsi = addApn.reason;
                        selectApn.imsi = addApn.apnName;
                        selectApn.mccMnc = addApn.apnProtocol;
                        selectApn.apnName = addApn.apnType;
                        selectApn.note = addApn.note;
                        selectApn.carrierName = addApn.detail;
                    }
                } else {
                    // With no current record, the stored one is revived as disabled with slotId 1,
                    // stamped with the current time unless it already had both values.
                    selectApn = (TimedStateInfo) convertEntry(addApn, TimedStateInfo.class);
                    if (selectApn != null && (selectApn.enabled == null || selectApn.enabled
                            || selectApn.slotId == null || selectApn.slotId != 1)) {
                        selectApn.enabled = false;
                        selectApn.slotId = 1;
                        selectApn.lastUpdate = new Date();
                        selectApn.lastElapsed = SystemClock.elapsedRealtime();
                    }
                }
            }
        }
        return selectApn;
    }
    
    /**
     * Chooses between a copy of the reported extended entry and the stored SIM record for the same
     * subId and slot. The stored one wins only when useStored ends up true and such a record
     * exists.
     */
    private ExtendedStateInfo selectExtendedEntry(
            TimedStateInfo tempTimed, ExtendedStateInfo extendedEntry, Long queueAt, Long durationAt) {
        SimStateInfo addSim = null;
        ExtendedStateInfo selectSim = (extendedEntry != null ? new ExtendedStateInfo(extendedEntry) : null);
        // null: the timed entry has to be compared with the stored records
        Boolean useStored = false;
        // No timed record means the stored record is used. A disabled one with slotId 1 means the
        // stored record is not used. Any other timed record leaves the choice open.
        if (tempTimed == null) {
            useStored = true;
        } else if (tempTimed.enabled != null && !tempTimed.enabled) {
            if (tempTimed.slotId == null || tempTimed.slotId != 1) {
                useStored = null;
            }
        } else {
            useStored = null;
        }
        ApnStateInfo addApn = null;
        if (simRecords != null && simRecords.size() > 0) {
            for (ApnStateInfo state: (LinkedList<ApnStateInfo>) simRecords) {
                if (state != null) {
                    if (addApn == null && sameLong(queueAt, state.startTime)
                            && sameLong(durationAt, state.endTime)) {
                        addApn = state;
                    }
                }
            }
        }
        if (simExtraRecords != null && simExtraRecords.size() > 0) {
            for (SimStateInfo state: (LinkedList<SimStateInfo>) simExtraRecords) {
                if (state != null) {
                    // Stored SIM records keep the subId in slotId and the slot in simId, so the
                    // same key is checked against those fields.
                    if (addSim == null && sameLong(queueAt, state.slotId) 
                            && sameLong(durationAt, state.simId)) {
                        addSim = state;
                    }
                }
            }
        }
        if (useStored == null) {
            // An open choice picks the stored record when the timed record has no text. It also
            // picks it when boundImsi, apnName and note match the stored APN record and boundImsi
            // equals that record's IMSI, which is the stored SIM record's apnProtocol if blocked,
            // else the APN record's apnName.
            if (TextUtils.isEmpty(tempTimed.boundImsi) && 
                    TextUtils.isEmpty(tempTimed.imsi) && 
                    TextUtils.isEmpty(tempTimed.mccMnc) && 
                    TextUtils.isEmpty(tempTimed.apnName) && 
                    TextUtils.isEmpty(tempTimed.note) && 
                    TextUtils.isEmpty(tempTimed.carrierName)) {
                useStored = true;
            } else if (addApn != null &&
                    TextUtils.equals(tempTimed.boundImsi, addApn.reason) &&
                    TextUtils.equals(tempTimed.apnName, addApn.apnType) &&
                    TextUtils.equals(tempTimed.note, addApn.note)) {
                if (addApn.blocked) {
                    if (addSim != null && TextUtils.equals(tempTimed.boundImsi, addSim.apnProtocol)) {
                        useStored = true;
                    }
                } else if (TextUtils.equals(tempTimed.boundImsi, addApn.apnName)) {
                    useStored = true;
                }
            }
        }
        if (useStored != null && useStored && addSim != null) {
            selectSim = (ExtendedStateInfo) convertEntry(addSim, ExtendedStateInfo.class);
        }
        return selectSim;
    }

    /**
     * Used when no SIM reply is known: the timed record is merged with stored records by
     * selectTimedEntry and the extended one is taken as reported. With both null, nothing is added
     * and notify is returned unchanged.
     */
    private boolean addSimEntries(ServiceRequest._ServiceComponent.Request request, LinkedList apns,
            LinkedList extras, TimedStateInfo tempTimed, ExtendedStateInfo tempExtended, 
            boolean notify, StringBuilder log) {
        Account apiSample = (tempTimed == null ? tempExtended : tempTimed);
        if (apiSample != null) {
            TimedStateInfo myTimedEntry;
            myTimedEntry = selectTimedEntry(tempTimed, apiSample.subId, 
                    apiSample.slot != null ? Long.valueOf(apiSample.slot.longValue()) : null);
            ApnStateInfo apnEntry = (ApnStateInfo) convertEntry(myTimedEntry, ApnStateInfo.class);
            if (apnEntry != null) {
                if (log != null) {
                    log.append(' ').append(apnEntry);
                }
                apns.add(apnEntry);
            }
            SimStateInfo simEntry = (SimStateInfo) convertEntry(tempExtended, SimStateInfo.class);
            if (simEntry != null) {
                if (log != null) {
                    log.append(' ').append(simEntry);
                }
                extras.add(simEntry);
            }
        }
        return notify;
    }
    
    /**
     * Returns null when either string is empty, so callers treat an empty value like a mismatch.
     */
    private Boolean matchPrefix(String name, String prefix) {
        Boolean match = null;
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(prefix)) {
            match = name.startsWith(prefix);
        }
        return match;
    }
    
    /**
     * Splits history entries by connected: false gives APN records and true gives SIM records,
     * matching how convertEntry sets that flag when writing.
     */
    private boolean collectHandles(ServiceRequest._ServiceComponent.Request request, LinkedList dbEntries, 
            LinkedList apnStates, LinkedList extraStates, 
            boolean notify, StringBuilder log) {
        if (dbEntries != null && dbEntries.size() > 0) {
            for (ConnectionInfo entry: (LinkedList<ConnectionInfo>) dbEntries) {
                if (entry == null) {
                    continue;
                }
                if (!entry.connected) {
                    ApnStateInfo apnEntry = (ApnStateInfo) convertEntry(entry, ApnStateInfo.class);
                    if (apnEntry != null) {
                        apnStates.add(apnEntry);
                    }
                } else {
                    SimStateInfo simEntry = (SimStateInfo) convertEntry(entry, SimStateInfo.class);
                    if (simEntry != null) {
                        extraStates.add(simEntry);
                    }
                }
            }
        }
        return notify;
    }
    
    /**
     * Converts the committed lists back to history entries and posts a write with complete false.
     * The write is posted even when history is null because both lists were empty.
     */
    private boolean sendHistoryRequest(ServiceRequest._ServiceComponent.Request request, LinkedList apnStates,
            LinkedList extraStates, boolean notify, StringBuilder log) {
        LinkedList history = new LinkedList();
        int counts = 0;
        if (apnStates != null && apnStates.size() > 0) {
            for (ApnStateInfo state: (LinkedList<ApnStateInfo>) apnStates) {
                if (state != null) {
                    ConnectionInfo entry = (ConnectionInfo) convertEntry(state, ConnectionInfo.class);
                    if (entry != null) {
                        history.add(entry);
                        // counts logs what was written: bit 1 for APN records and bit 0 for SIM
                        // records, so both give ", wr3" and neither gives ", wr0".
                        counts |= (1<<1);
                    }
                }
            }
        }
        if (extraStates != null && extraStates.size() > 0) {
            for (SimStateInfo state: (LinkedList<SimStateInfo>) extraStates) {
                if (state != null) {
                    ConnectionInfo entry = (ConnectionInfo) convertEntry(state, ConnectionInfo.class);
                    if (entry != null) {
                        history.add(entry);
                        counts |= (1<<0);
                    }
                }
            }
        }
        if (log != null) {
            log.append(", wr").append(counts);
        }
        if (history.size() <= 0) {
            history = null;
        }
        RqojSimHistoryAccess2 dbRequest = new RqojSimHistoryAccess2(request.getName()+"4.");
        dbRequest.complete = false;
        dbRequest.history = history;
        post(dbRequest);
        return notify;
    }
    
    /**
     * Returns the first APN record whose endTime (the slot) equals simSlot, with a null simSlot
     * matching a null endTime.
     */
    private ApnStateInfo findSimRecord(LinkedList summary, Long simSlot) {
        ApnStateInfo find = null;
        if (summary != null && summary.size() > 0) {
            for (int idx = 0; find == null && idx < summary.size(); idx ++) {
                ApnStateInfo state = (ApnStateInfo) summary.get(idx);
                if (state != null && sameLong(state.endTime, simSlot)) {
                    find = state;
                }
            }
        }
        return find;
    }

    /**
     * Same lookup for SIM records, keyed on simId.
     */
    private SimStateInfo findExtraRecord(LinkedList extras, Long simSlot) {
        SimStateInfo find = null;
        if (extras != null && extras.size() > 0) {
            for (int idx = 0; find == null && idx < extras.size(); idx ++) {
                SimStateInfo state = (SimStateInfo) extras.get(idx);
                if (state != null && sameLong(state.simId, simSlot)) {
                    find = state;
                }
            }
        }
        return find;
    }

    /**
     * Compares only the first record per slot key, old lists against new, and does not write
     * either list. APN detail, blocked and timestamps are not compared, nor SIM apnName and
     * active.
     */
    private boolean notifyChanges(ServiceRequest._ServiceComponent.Request request, LinkedList apns,
            LinkedList extras, StringBuilder log) {
        boolean changed = false;
        for (Long slot: stateSlots) {
            ApnStateInfo oldApnState = findSimRecord(simRecords, slot);
            ApnStateInfo newApnState = findSimRecord(apns, slot);
            SimStateInfo oldSimState = findExtraRecord(simExtraRecords, slot);
            SimStateInfo newSimState = findExtraRecord(extras, slot);
            
            if (oldApnState == null && newApnState != null) {
                changed = true;
            } else if (oldApnState != null && newApnState == null) {
                changed = true;
            } else if (oldApnState != null && newApnState != null) {
                if (!sameLong(oldApnState.startTime, newApnState.startTime) ||
                        !sameBoolean(oldApnState.enabled, newApnState.enabled) ||
                        !sameLong(oldApnState.slotId, newApnState.slotId) ||
                        !TextUtils.equals(oldApnState.reason, newApnState.reason) ||
                        !TextUtils.equals(oldApnState.apnName, newApnState.apnName) ||
                        !TextUtils.equals(oldApnState.apnProtocol, newApnState.apnProtocol) ||
                        !TextUtils.equals(oldApnState.apnType, newApnState.apnType) ||
                        !TextUtils.equals(oldApnState.note, newApnState.note)) {
                    changed = true;
                }
            }
            
            if (oldSimState == null && newSimState != null) {
                changed = true;
            } else if (oldSimState != null && newSimState == null) {
                changed = true;
            } else if (oldSimState != null && newSimState != null) {
                if (!sameLong(oldSimState.slotId, newSimState.slotId) ||
                        !sameBoolean(oldSimState.enabled, newSimState.enabled) ||
                        !TextUtils.equals(oldSimState.apnType, newSimState.apnType) ||
                        !TextUtils.equals(oldSimState.detail, newSimState.detail) ||
                        !TextUtils.equals(oldSimState.apnProtocol, newSimState.apnProtocol) ||
                        !TextUtils.equals(oldSimState.apnRoamingProtocol, newSimState.apnRoamingProtocol) ||
                        !TextUtils.equals(oldSimState.apnReason, newSimState.apnReason) ||
                        !TextUtils.equals(oldSimState.note, newSimState.note)) {
                    changed = true;
                }
            }
        }
        
        // One difference in any slot posts all six change notices once, with suffixes 5. to 10.;
        // the multi-slot notice goes out with simReady null.
        if (changed) {
            post(new RqojBootWarningSIM(request.getName()+"5."));
            post(new RqojMobileDataSimChange(request.getName()+"6."));
            post(new RqojOmaCpSimChange(request.getName()+"7."));
            post(new RqojKDDISimChange(request.getName()+"8."));

            RqojMultiSlotSimChange multiSlots = new RqojMultiSlotSimChange(request.getName()+"9.");
            multiSlots.simReady = null;
            post(multiSlots);
            post(new RqojDataRoamingSimChange(request.getName()+"10."));
            if (log != null) {
                log.append(", noti");
            }
        }
        return changed;
    }
    
    /**
     * Maps a record to the requested kind field by field, returning null for a null entry or a
     * pair it has no mapping for; a null kind returns the entry itself. History round trips
     * restore every field that was set, except SIM apnName, which is not written.
     */
    private Object convertEntry(Object entry, Class kindClass) {
        Object result = null;
        if (entry != null) {
            if (kindClass == null) {
                result = entry;
            } else if (kindClass == ApnStateInfo.class) {
                ApnStateInfo kindEntry = new ApnStateInfo();
                if (entry instanceof TimedStateInfo) {
                    TimedStateInfo timedEntry = (TimedStateInfo) entry;
                    // Timed to APN: subId goes to startTime and slot to endTime; boundImsi, imsi,
                    // mccMnc, apnName and carrierName go to reason, apnName, apnProtocol, apnType
                    // and detail.
                    kindEntry.startTime = timedEntry.subId;
                    if (timedEntry.slot != null) {
                        kindEntry.endTime = timedEntry.slot.longValue();
                    }
                    kindEntry.enabled = timedEntry.enabled;
                    if (timedEntry.slotId != null) {
                        kindEntry.slotId = timedEntry.slotId.longValue();
                    }
                    kindEntry.reason = timedEntry.boundImsi;
                    kindEntry.apnName = timedEntry.imsi;
                    kindEntry.apnProtocol = timedEntry.mccMnc;
                    kindEntry.apnType = timedEntry.apnName;
                    kindEntry.note = timedEntry.note;
                    kindEntry.detail = timedEntry.carrierName;
                    kindEntry.lastUpdate = timedEntry.lastUpdate;
                    kindEntry.lastElapsed = timedEntry.lastElapsed;
                    result = kindEntry;
                } else if (entry instanceof ConnectionInfo) {
                    ConnectionInfo dbEntry = (ConnectionInfo) entry;
                    // History entries hold the slot in startTime and the subId in endTime, the
                    // reverse of the APN record, and the write mapping below swaps them back.
                    kindEntry.endTime = dbEntry.startTime;
                    kindEntry.startTime = dbEntry.endTime;
                    kindEntry.apnName = dbEntry.apnName;
                    kindEntry.apnProtocol = dbEntry.apnType;
                    kindEntry.apnType = dbEntry.apnReason;
                    kindEntry.note = dbEntry.apnNote;
                    kindEntry.enabled = dbEntry.apnEnabled;
                    kindEntry.slotId = dbEntry.apnId;
                    kindEntry.blocked = dbEntry.apnRequested;
                    kindEntry.reason = dbEntry.apnProtocol;
                    kindEntry.lastUpdate = dbEntry.lastUpdate;
                    kindEntry.lastElapsed = dbEntry.lastElapsed;
                    result = kindEntry;
                }
            } else if (kindClass == SimStateInfo.class) {
                SimStateInfo kindEntry = new SimStateInfo();
                if (entry instanceof ExtendedStateInfo) {
                    ExtendedStateInfo extendedEntry = (ExtendedStateInfo) entry;
                    if (extendedEntry.slotIndex != null && extendedEntry.slotCount != null) {
                        // enabled is set only when both counts are present; it is true when
                        // slotIndex equals slotCount.
                        kindEntry.enabled = extendedEntry.slotIndex.equals(extendedEntry.slotCount);
                    }
                    kindEntry.slotId = extendedEntry.subId;
                    if (extendedEntry.slot != null) {
                        kindEntry.simId = extendedEntry.slot.longValue();
                    }
                    kindEntry.apnName = extendedEntry.apnName;
                    kindEntry.detail = extendedEntry.boundImsi;
                    kindEntry.apnType = extendedEntry.carrierName;
                    kindEntry.apnProtocol = extendedEntry.imsi;
                    kindEntry.apnRoamingProtocol = extendedEntry.mccMnc;
                    kindEntry.apnReason = extendedEntry.apnType;
                    kindEntry.note = extendedEntry.note;
                    result = kindEntry;
                } else if (entry instanceof ConnectionInfo) {
                    ConnectionInfo dbEntry = (ConnectionInfo) entry;
                    kindEntry.simId = dbEntry.startTime;
                    kindEntry.slotId = dbEntry.endTime;
                    kindEntry.apnProtocol = dbEntry.apnName;
                    kindEntry.apnRoamingProtocol = dbEntry.apnType;
                    kindEntry.apnReason = dbEntry.apnReason;
                    kindEntry.note = dbEntry.apnNote;
                    kindEntry.active = dbEntry.apnRequested;
                    kindEntry.detail = dbEntry.apnProtocol;
                    kindEntry.enabled = dbEntry.apnCarrierEnabled;
                    kindEntry.apnType = dbEntry.apnRoamingProtocol;
                    result = kindEntry;
                }
            } else if (kindClass == TimedStateInfo.class) {
                MdServiceComponent service = getService();
                // New timed records are built with the service's getHostService value, or
                // MobileDataUtils.getApiLevel() when there is no service.
                TimedStateInfo kindEntry = new TimedStateInfo(
                        (service != null ? 
                                service.getHostService() : MobileDataUtils.getApiLevel()));
                if (entry instanceof ApnStateInfo) {
                    ApnStateInfo apnEntry = (ApnStateInfo) entry;
                    kindEntry.subId = apnEntry.startTime;
                    if (apnEntry.endTime != null) {
                        kindEntry.slot = apnEntry.endTime.intValue();
                    }
                    kindEntry.enabled = apnEntry.enabled;
                    if (apnEntry.slotId != null) {
                        kindEntry.slotId = apnEntry.slotId.intValue();
                    }
                    kindEntry.boundImsi = apnEntry.reason;
                    kindEntry.imsi = apnEntry.apnName;
                    kindEntry.mccMnc = apnEntry.apnProtocol;
                    kindEntry.apnName = apnEntry.apnType;
                    kindEntry.note = apnEntry.note;
                    kindEntry.carrierName = apnEntry.detail;
                    kindEntry.lastUpdate = apnEntry.lastUpdate;
                    kindEntry.lastElapsed = apnEntry.lastElapsed;
                    result = kindEntry;
                }
            } else if (kindClass == ExtendedStateInfo.class) {
                // SIM to extended is the inverse of the extended-to-SIM mapping above, without
                // enabled and active.
                SimStateInfo simEntry = (SimStateInfo) entry;
                if (entry instanceof SimStateInfo) {
                    ExtendedStateInfo kindEntry = new ExtendedStateInfo();
                    result = kindEntry;
                    kindEntry.subId = simEntry.slotId;
                    if (simEntry.simId != null) {
                        kindEntry.slot = simEntry.simId.intValue();
                    }
                    kindEntry.apnName = simEntry.apnName;
                    kindEntry.boundImsi = simEntry.detail;
                    kindEntry.carrierName = simEntry.apnType;
                    kindEntry.imsi = simEntry.apnProtocol;
                    kindEntry.mccMnc = simEntry.apnRoamingProtocol;
                    kindEntry.apnType = simEntry.apnReason;
                    kindEntry.note = simEntry.note;
                }
            } else if (kindClass == ConnectionInfo.class) {
                ConnectionInfo kindEntry = new ConnectionInfo();
                if (entry instanceof ApnStateInfo) {
                    ApnStateInfo apnEntry = (ApnStateInfo) entry;
                    kindEntry.startTime = apnEntry.endTime;
                    kindEntry.endTime = apnEntry.startTime;
                    kindEntry.connected = false;
                    kindEntry.apnName = apnEntry.apnName;
                    kindEntry.apnType = apnEntry.apnProtocol;
                    kindEntry.apnReason = apnEntry.apnType;
                    kindEntry.apnNote = apnEntry.note;
                    kindEntry.apnEnabled = apnEntry.enabled;
                    kindEntry.apnId = apnEntry.slotId;
                    kindEntry.apnRequested = apnEntry.blocked;
                    kindEntry.apnProtocol = apnEntry.reason;
                    kindEntry.apnCarrierEnabled = null;
                    kindEntry.apnRoamingProtocol = null;
                    kindEntry.lastUpdate = apnEntry.lastUpdate;
                    kindEntry.lastElapsed = apnEntry.lastElapsed;
                    result = kindEntry;
                } else if (entry instanceof SimStateInfo) {
                    SimStateInfo simEntry = (SimStateInfo) entry;
                    kindEntry.startTime = simEntry.simId;
                    kindEntry.endTime = simEntry.slotId;
                    kindEntry.connected = true;
                    kindEntry.apnName = simEntry.apnProtocol;
                    kindEntry.apnType = simEntry.apnRoamingProtocol;
                    kindEntry.apnReason = simEntry.apnReason;
                    kindEntry.apnNote = simEntry.note;
                    kindEntry.apnEnabled = null;
                    kindEntry.apnId = null;
                    kindEntry.apnRequested = simEntry.active;
                    kindEntry.apnProtocol = simEntry.detail;
                    kindEntry.apnCarrierEnabled = simEntry.enabled;
                    kindEntry.apnRoamingProtocol = simEntry.apnType;
                    kindEntry.lastUpdate = null;
                    kindEntry.lastElapsed = null;
                    result = kindEntry;
                }
            }
        }
        return result;
    }

    /**
     * True only when a reply is expected and seq does not pass it, and seq is above current, or is
     * positive when current is null. Example: expected 3 and current 1 accept 2 or 3 but reject 1
     * or 4. With nothing expected, every reply is rejected.
     */
    private boolean isNewerSeq(long seq, Long current, Long expected) {
        boolean lastest = false;
        do {
            if (expected == null || 
                    seq > expected) {
            } else if (current == null) {
                lastest = (seq > 0);
            } else {
                lastest = (seq > current);
            }
        } while (false);
        return lastest;
    }
    
    /**
     * Null equals null; null never equals a value. sameInteger and sameLong below follow the same
     * rule.
     */
    private static boolean sameBoolean(Boolean holder1, Boolean holder2) {
        boolean same = false;
        do {
            if (holder1 != null) {
                if (holder2 != null) {
                    same = (holder1.booleanValue() == holder2.booleanValue());
                }
            } else if (holder2 == null) {
                same = true;
            }
        } while (false);
        return same;
    }

    private static boolean sameInteger(Integer holder1, Integer holder2) {
        boolean same = false;
        do {
            if (holder1 != null) {
                if (holder2 != null) {
                    same = (holder1.intValue() == holder2.intValue());
                }
            } else if (holder2 == null) {
                same = true;
            }
        } while (false);
        return same;
    }

    private static boolean sameLong(Long holder1, Long holder2) {
        boolean same = false;
        do {
            if (holder1 != null) {
                if (holder2 != null) {
                    same = (holder1.longValue() == holder2.longValue());
                }
            } else if (holder2 == null) {
                same = true;
            }
        } while (false);
        return same;
    }
    
    /**
     * Prints at most the first 7 characters. With a matching prefix, a dot separates the prefix
     * from the rest: "ABCDEFGHIJ" with prefix "ABC" gives "ABC.DEFG". Every caller here passes
     * null, which gives "ABCDEFG".
     */
    private static void appendTruncated(StringBuilder sb, String text, String matchPrefix) {
        if (text != null) {
            int maxLen = Math.min(7, text.length());
            int prefixLen = maxLen;
            if (!TextUtils.isEmpty(matchPrefix)) {
                if (text.startsWith(matchPrefix)) {
                    prefixLen = Math.min(matchPrefix.length(), maxLen);
                } else {
                    prefixLen = maxLen;
                }
            }
            if (prefixLen > 0) {
                sb.append(text.substring(0, prefixLen));
            }
            if (maxLen > prefixLen) {
                if (prefixLen > 0) {
                    sb.append('.');
                }
                sb.append(text.substring(prefixLen, maxLen));
            }
        }
    }
    
    /**
     * Prints '-' and returns true for a null value, so callers skip the number.
     */
    private static boolean appendNullMarker(StringBuilder sb, Number value) {
        boolean nullVal = false;
        do {
            if (sb == null || value != null) {
                break;
            }
            sb.append('-');
            nullVal = true;
        } while (false);
        return nullVal;
    }
    
    /**
     * Prints '1', '0', or '-' for null.
     */
    private static void appendFlag(StringBuilder sb, Boolean flag) {
        sb.append(flag != null ? (flag ? '1' : '0') : '-');
    }

    /**
     * Prints the sign, then the magnitude in decimal.
     */
    private static void appendInt(StringBuilder sb, Integer value) {
        do {
            if (sb == null || appendNullMarker(sb, value)) {
                break;
            }
            int rawValue = (int) value;
            if (rawValue < 0) {
                sb.append('-');
                rawValue = 0 - rawValue;
            }
            sb.append(rawValue);
        } while (false);
    }
    
    /**
     * Prints the sign, then the magnitude in hexadecimal: -26 gives "-1a", 255 gives "ff".
     */
    private static void appendLong(StringBuilder sb, Long value) {
        do {
            if (sb == null || appendNullMarker(sb, value)) {
                break;
            }
            long rawValue = (long) value;
            if (rawValue < 0L) {
                sb.append('-');
                rawValue = 0L - rawValue;
            }
            sb.append(Long.toHexString(rawValue));
        } while (false);
    }
    
    
}
