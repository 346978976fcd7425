/*
 * Runs one work item for a ServiceStateSync owner and picks its action from the type of the
 * inherited result field. Boot-up items and items it cannot handle only build a log line. Service
 * or call state changes, and explicit service state queries, post a new RqojPhoneServiceStateQuery
 * to the owner; the explicit query also carries the original request so it can be answered later.
 * When such a query comes back, its snapshot list goes to the owner's applyStateChanges together
 * with the previous states, taken either from owner.cachedStates or from rows read from the
 * phoneStatus table. The operations collected there are then written as one batch. onFinished
 * resumes and then detaches the owner.
 */
package com.htc.mobiledata.services;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;

import com.htc.apputil.ProviderSession;
import com.htc.apputil.ServiceRequest;
import com.htc.apputil.WorkRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Handles one finished work item for ServiceStateSync. It turns state changes into phone-state
 * queries, and turns query results into batched writes to the "phoneStatus" table.
 */
class PhoneStateTask extends WorkRequest 
{
	/**
	 * Its forceUpdate and cachedStates fields are read and replaced here, so they carry state from
	 * one run of this task to the next.
	 */
	final ServiceStateSync owner;

	PhoneStateTask(ServiceStateSync pHost) 
	{
		super();
		this.owner = pHost;
	}
	
    /**
     * Always returns null; results reach the owner through post, respond, its cached fields or
     * logDebug. eL holds the error to log, and aDetail is built only on branches that want a log
     * line, so the state-change posts never log.
     */
    @Override
    public Object execute(WorkRequest _work) 
    {        
        LinkedList<SimStateSnapshot> aStates = null;
        StringBuilder aDetail = null;
        
        {
            Throwable eL = null;
            MdServiceComponent aService = this.owner.getService();
            // Later branches also switch logging on for outcomes worth recording, such as a
            // written batch, a missing session or a bad column layout.
            boolean aLogging = this.owner.isLoggingEnabled() || ServiceRequest._ServiceComponent.isVerbose();
            int aCallState = 0;
            ProviderSession aSession = null;
            // Without a service, the session stays null and the call state stays 0; later steps
            // check the session before using it.
            if (aService != null) 
            {
                aSession = aService.getProvider();
                aCallState = aService.notifyHost();
            }// if

            if( this.result instanceof ServiceRequest._ServiceComponent.BootUpRequest)
            {  
                // A boot-up item only logs; the IOException marks a missing session in that log
                // line and is never thrown.
                aDetail = new StringBuilder();
                aDetail.append("re-clock service status ").append(aCallState);
                if (aSession == null)
                {
                    eL = new IOException("no session");
                }// if
            }
            else if(this.result instanceof RqojServiceStateChanged || this.result instanceof RqojCallStateChanged)
            {  
                // No request is attached here, so the answer to this query is later treated as an
                // update rather than a reply.
                RqojPhoneServiceStateQuery aRequest = new RqojPhoneServiceStateQuery(this.result.getName());
                this.owner.post(aRequest);
            }
            else if( this.result instanceof RqojServiceStateQuery)
            {  
                RqojPhoneServiceStateQuery aRequest = new RqojPhoneServiceStateQuery(this.result.getName());
                // Attaching the incoming query lets the result branch below answer it through
                // owner.respond.
                aRequest.request = this.result;
                this.owner.post(aRequest);
            }
            else
            {                
                // Any other item is treated as a finished query; getRequest returns the query that
                // produced it.
                ServiceRequest._ServiceComponent.Request aRequest = this.result.getRequest();
                if (aRequest != null) 
                {                    
                    if (aRequest instanceof RqojPhoneServiceStateQuery) 
                    {
                        aDetail = new StringBuilder();
                        ServiceRequest._ServiceComponent.Request aSource = ((RqojPhoneServiceStateQuery) aRequest).request;
                        // A null aSource means the query came from a state change and is logged as
                        // an update; a non-null one means a caller expects a reply.
                        aDetail.append("state ").append(aCallState).append((aSource == null) ? " update" : " query");
                        Throwable eR = null;                        
                        // A result that throws leaves aStates null and keeps the error in eR for
                        // the log.
                        try {
                            aStates = (LinkedList) this.result.getResult();
                        } catch (Throwable eR2) {
                            eR = eR2;
                            aStates = null;
                        }
                        ArrayList<ContentProviderOperation> aChanges = new ArrayList<ContentProviderOperation>();                        
                        if (aStates != null) 
                        {
                            aDetail.append(" *").append(aStates.size());
                            Uri aUri = (aSession == null) ? null : aSession.buildUri("phoneStatus");
                            // A non-null forceUpdate makes this run compare against
                            // owner.cachedStates; only a null one triggers a read of the
                            // phoneStatus table. TRUE is passed on as aAbsence, FALSE is passed as
                            // null.
                            if (this.owner.forceUpdate != null) 
                            {
                                aDetail.append(" (c");
                                ServiceStateSync.appendBooleanFlag(aDetail, this.owner.forceUpdate);
                                aDetail.append(')');
                                Boolean aPrevious = this.owner.forceUpdate;
                                Boolean aAbsence = aPrevious.booleanValue() ? aPrevious : null;
                                this.owner.cachedStates = this.owner.applyStateChanges(this.result, this.owner.cachedStates, aAbsence, aStates, aUri, aChanges, aDetail);
                            }
                            else 
                            {                                
                                // The cache is cleared first, so that when there is no session it
                                // ends up empty instead of keeping the old states.
                                this.owner.cachedStates = null;
                                Boolean aAbsence = Boolean.FALSE;
                                if (aSession != null) 
                                {
                                    // column indices of the phoneStatus table
                                    int aIdIdx = -1;
                                    int aSubIdIdx = -1;
                                    int aSlotIdx = -1;
                                    int aSimModeIdx = -1;
                                    int aInServiceIdx = -1;
                                    int aTimeIdx = -1;
                                    int aSlotCount = 0;
                                    // The start time is taken before the query, so the logged time
                                    // covers both the query and reading the rows.
                                    long aQStart = SystemClock.elapsedRealtime();
                                    int aTypeIdx = -1;
                                    int aElapsedTimeIdx = -1;
                                    int aOperatorIdx = -1;
                                    int aDateIdx = -1;
                                    int aStateIdx = -1;
                                    
                                    Cursor aDb = null;
                                    try {
                                        aDb = aSession.query2("phoneStatus", null, null, null, null);
                                        // aSlotCount is assigned inside the condition. Indices are
                                        // looked up only once the cursor has reached a first row,
                                        // so a missing or empty table leaves every index at -1.
                                        if (aDb == null || (aSlotCount = aDb.getCount()) <= 0 || !aDb.moveToFirst()) 
                                        {
                                            aTypeIdx = -1;
                                            aElapsedTimeIdx = -1;
                                            aOperatorIdx = -1;
                                            aDateIdx = -1;
                                            aStateIdx = -1;
                                            aInServiceIdx = -1;
                                            aSimModeIdx = -1;
                                            aSlotIdx = -1;
                                            aSubIdIdx = -1;
                                            aIdIdx = -1;
                                        }// if
                                        else 
                                        {
                                            // The date and time indices are not needed by the row
                                            // loop; they only appear in the bad-column log line.
                                            aIdIdx = aDb.getColumnIndex("_id");
                                            aSubIdIdx = aDb.getColumnIndex("subid");
                                            aSlotIdx = aDb.getColumnIndex("slot");
                                            aSimModeIdx = aDb.getColumnIndex("type");
                                            aInServiceIdx = aDb.getColumnIndex("state");
                                            aStateIdx = aDb.getColumnIndex("call");
                                            aDateIdx = aDb.getColumnIndex("roaming");
                                            aOperatorIdx = aDb.getColumnIndex("eri");
                                            aElapsedTimeIdx = aDb.getColumnIndex("mccmnc");
                                            aTypeIdx = aDb.getColumnIndex("date");
                                            aTimeIdx = aDb.getColumnIndex("time");
                                        }// else
                                        // This is set after a successful query even when the table
                                        // is empty, so later runs use the cache. eR is always null
                                        // here, because this branch runs only when the result list
                                        // was obtained.
                                        this.owner.forceUpdate = Boolean.TRUE;
                                        eL = eR;
                                    } catch (Throwable eR2) {
                                        // A read failure leaves forceUpdate null, so the next run
                                        // reads the table again, and aAbsence becomes null.
                                        eL = eR2;
                                        aDetail.append(" (read)");
                                        aAbsence = null;
                                    }// catch
                                    LinkedList<SimStateSnapshot> xPrevious = null;
                                    if (aDb != null) 
                                    {
                                        // The loop runs only without an error and only when all
                                        // nine columns it reads exist. Because indices are set
                                        // only after moveToFirst succeeded, the cursor already
                                        // sits on the first row when the loop starts.
                                        if (eL == null && aIdIdx >= 0 && aSubIdIdx >= 0 && aSlotIdx >= 0 && aSimModeIdx >= 0 && aInServiceIdx >= 0 && aStateIdx >= 0 && aDateIdx >= 0 && aOperatorIdx >= 0 && aElapsedTimeIdx >= 0) 
                                        {
                                            xPrevious = new LinkedList<SimStateSnapshot>();
                                            Throwable eB = eL;
                                            boolean aPostual = true;                                            
                                            while (aPostual) 
                                            {
                                                // Each row yields one snapshot even if reading a
                                                // column throws. The snapshot keeps whatever was set
                                                // before the failure, eB holds the latest column
                                                // error, and reading goes on.
                                                SimStateSnapshot aState = new SimStateSnapshot();
                                                try 
                                                {                                                    
                                                    // Columns map to fields as follows: _id to
                                                    // durationMs, type to simMode, slot to simSlot,
                                                    // subid to elapsedTime, state to queryCount, call to
                                                    // cellCount, roaming to the voice roaming fields,
                                                    // mccmnc to operator and eri to cellId.
                                                    Long aNext = ServiceStateSync.readLong(aDb, aIdIdx);
                                                    if (aNext != null) 
                                                    {
                                                        aState.durationMs = aNext;
                                                    }

                                                    Integer aSimMode = ServiceStateSync.readInteger(aDb, aSimModeIdx);
                                                    aState.simMode = aSimMode;
                                                    
                                                    Integer aSimSlot = ServiceStateSync.readInteger(aDb, aSlotIdx);
                                                    aState.simSlot = aSimSlot;

                                                    Long aSimId = ServiceStateSync.readLong(aDb, aSubIdIdx);
                                                    aState.elapsedTime = aSimId;
                                                    
                                                    Integer aInService = ServiceStateSync.readInteger(aDb, aInServiceIdx);
                                                    // A null state column gives a queryCount of 1.
                                                    aState.queryCount = (aInService != null) ? aInService.intValue() : 1;
                                                    aState.cellCount = ServiceStateSync.readInteger(aDb, aStateIdx);                                                    
                                                    Integer aVendorDefined = ServiceStateSync.readInteger(aDb, aDateIdx);
	
                                                    // From the "roaming" column: 2 sets voiceRoamingDomestic to
                                                    // TRUE, 3 sets it to FALSE, 0 changes nothing, any
                                                    // other value only sets voiceRoaming, and null leaves
                                                    // the defaults.
                                                    if (aVendorDefined != null) 
                                                    {
                                                        switch (aVendorDefined.intValue()) {
                                                            case 2:
                                                                aState.voiceRoaming = true;
                                                                aState.voiceRoamingDomestic = Boolean.TRUE;
                                                                break;
                                                            case 3:
                                                                aState.voiceRoaming = true;
                                                                aState.voiceRoamingDomestic = Boolean.FALSE;
                                                                break;
                                                            case 0:
                                                                break;
                                                            default:
                                                                aState.voiceRoaming = true;
                                                                break;
                                                        }// switch
                                                    }// if
                                                    aState.operator = ServiceStateSync.readString(aDb, aElapsedTimeIdx);
                                                    aState.cellId = ServiceStateSync.readInteger(aDb, aOperatorIdx);
                                                } catch (Throwable eB2) 
                                                {
                                                    eB = eB2;
                                                }// catch
                                                Throwable eC;
                                                // A failing moveToNext ends the loop. Its exception
                                                // is recorded only if no column error is pending;
                                                // otherwise the pending error is kept.
                                                try {
                                                    aPostual = aDb.moveToNext();
                                                    eC = eB;
                                                } catch (Throwable eB2) 
                                                {
                                                    if (eB == null) 
                                                    {
                                                        aPostual = false;
                                                        eC = eB2;
                                                    }// if
                                                    else 
                                                    {
                                                        eC = eB;
                                                        aPostual = false;
                                                    }
                                                }// catch

                                                // The snapshot is added after the cursor step, so
                                                // the row read just before a failed move is still
                                                // kept.
                                                xPrevious.add(aState);
                                                eB = eC;
                                            }// while
                                            long aQEnd = SystemClock.elapsedRealtime() - aQStart;
                                            // A row or cursor error marks the log as corrupt, but
                                            // the partial list is still used. Example: a move
                                            // failing after the third of four rows logs "
                                            // (corrupt) for 3/4 in 12ms".
                                            if (eB != null) 
                                            {
                                                aDetail.append(" (corrupt)");
                                            }// if
                                            aDetail.append(" for ").append(xPrevious.size()).append('/').append(aSlotCount).append(" in ").append(aQEnd).append("ms");
                                            eL = eB;
                                            
                                        }// if
                                        else if (eL == null && aSlotCount > 0) {
                                            // Rows exist but a required column is missing, so
                                            // xPrevious stays null. The indices are logged in the
                                            // order subid, slot, type, state, call, roaming, eri,
                                            // mccmnc, date, time, and logging is forced on.
                                            aDetail.append(" incorrect column index ");
                                            ServiceStateSync.appendIntOrDash(aDetail, aSubIdIdx, -1);
                                            aDetail.append('/');
                                            ServiceStateSync.appendIntOrDash(aDetail, aSlotIdx, -1);
                                            aDetail.append('/');
                                            ServiceStateSync.appendIntOrDash(aDetail, aSimModeIdx, -1);
                                            aDetail.append('/');
                                            ServiceStateSync.appendIntOrDash(aDetail, aInServiceIdx, -1);
                                            aDetail.append('/');
                                            ServiceStateSync.appendIntOrDash(aDetail, aStateIdx, -1);
                                            aDetail.append('/');
                                            ServiceStateSync.appendIntOrDash(aDetail, aDateIdx, -1);
                                            aDetail.append('/');
                                            ServiceStateSync.appendIntOrDash(aDetail, aOperatorIdx, -1);
                                            aDetail.append('/');
                                            ServiceStateSync.appendIntOrDash(aDetail, aElapsedTimeIdx, -1);
                                            aDetail.append('/');
                                            ServiceStateSync.appendIntOrDash(aDetail, aTypeIdx, -1);
                                            aDetail.append('/');
                                            ServiceStateSync.appendIntOrDash(aDetail, aTimeIdx, -1);
                                            aLogging = true;
                                        }
                                        // Close failures are ignored, so they can neither replace
                                        // the read error nor stop the state update.
                                        try {
                                            aDb.close();
                                        } catch (Throwable eB) {}
                                    }
                                    // eR now carries any read error to the final log. xPrevious is
                                    // null when the table could not be read or lacked a column,
                                    // and the list that is returned becomes the new cache.
                                    eR = eL;
                                    this.owner.cachedStates = this.owner.applyStateChanges(this.result, xPrevious, aAbsence, aStates, aUri, aChanges, aDetail);
                                }
                                else 
                                {
                                    aDetail.append(" (no ss)");
                                    aLogging = true;
                                }
                            }
                            // The waiting caller gets the new cache. Clearing aSource stops the
                            // fallback below from answering a second time.
                            if (aSource != null)
                            {
                                this.owner.respond(aSource, this.owner.cachedStates, null);
                                aSource = null;
                            }// if
                        }
                        else if (eR == null) {
                            // A null state list with no exception is still recorded as an error
                            // for the log.
                            eR = new UnsupportedOperationException("Not supported");
                        }// if
                        
                        // aSource can still be set here only when no state list was obtained; the
                        // caller is then answered with null states.
                        if (aSource != null) 
                        {
                            this.owner.respond(aSource, null, null);
                        }// if
                        // forceUpdate is FALSE while the batch runs and becomes TRUE only after
                        // applyBatch2 returns. A failed write therefore leaves it FALSE, and the
                        // next run uses the cache and passes null as aAbsence. The log gains the
                        // operation count and time, e.g. " 2:15ms".
                        if (aSession != null && aChanges.size() > 0) 
                        {
                            this.owner.forceUpdate = Boolean.FALSE;
                            long aStart = SystemClock.elapsedRealtime();
                            try {
                                aSession.applyBatch2(aChanges);
                                this.owner.forceUpdate = Boolean.TRUE;
                            } catch (Throwable eR2) {
                                eR = eR2;
                            }
                            long aQEnd = SystemClock.elapsedRealtime() - aStart;
                            aDetail.append(' ').append(aChanges.size()).append(':').append(aQEnd).append("ms");
                            aLogging = true;
                        }
                        // A batch error replaces any earlier read error, because both go through
                        // eR.
                        eL = eR;
                    }
                    else 
                    {
                        aDetail = new StringBuilder();
                        aDetail.append("illegal response:").append(aRequest);
                        aLogging = true;
                    }
                    
                }//if (aRequest != null)
                else 
                {
                    aDetail = new StringBuilder();
                    aDetail.append("illegal request:").append(this.result);
                    aLogging = true;
                }//else (aRequest != null)
                				
            }

            // A log line needs detail text plus either an error or logging switched on.
            if (aDetail != null && (eL != null || aLogging)) 
            {
                this.owner.logDebug(this.result, aDetail.toString(), eL);
            }// if            
        }        
        return null;
    }

    @Override
    public void onFinished(boolean aCompletionFlag) 
    {
        // Resume always runs before detach, and the completion flag is not consulted.
        this.owner.resume();
        this.owner.detach();
    }
}// class PhoneStateTask
