/*
 * Reconciles newly read per-SIM service snapshots with states stored in a content provider,
 * producing batched provider operations and follow-up requests. applyStateChanges drives it:
 * matchStates pairs each new ServiceSnapshot with at most one cached SimStateSnapshot,
 * buildStateChange merges each pair field by field into a PendingStateUpdate, queueUpsert turns
 * its column values into an update or insert, and stored rows left unpaired are deleted in one
 * operation. When a merge changes something and the caller's flag is non-null, emitStateUpdates
 * posts update requests, the full set once per batch. The Cursor readers and StringBuilder helpers
 * support row reading and trace text.
 */
package com.htc.mobiledata.services;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.htc.apputil.DateFormatter;
import com.htc.apputil.ServiceRequest;
import com.htc.apputil.WorkRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

public class ServiceStateSync extends ServiceRequest._ServiceComponent
{
    /**
     * Shared arrays returned by getRequestTypes and getResultTypes: this component handles the
     * boot-up request plus three state requests and declares one phone-state query result type.
     */
    private static final Class[] bootUpRequestClasses;
    private static final Class[] phoneStateQueryClasses;

    static {
        bootUpRequestClasses = new Class[] {
            ServiceRequest._ServiceComponent.BootUpRequest.class,
            RqojServiceStateChanged.class,
            RqojCallStateChanged.class,
            RqojServiceStateQuery.class
        };
        phoneStateQueryClasses = new Class[] {
            RqojPhoneServiceStateQuery.class
        };
    }
    
    LinkedList cachedStates;
    Boolean    forceUpdate;

    @Override
    public String getLogTag()
    {
        return "MdScSerSt";
    }

    @Override
    protected Class[] getRequestTypes()
    {
        return bootUpRequestClasses;
    }

    @Override
    protected Class[] getResultTypes()
    {
        return phoneStateQueryClasses;
    }

    @Override
    public WorkRequest createTask()
    {
        return new PhoneStateTask(this);
    }
    
    /**
     * Returns null when the column index is negative, as for a missing column, or when the value
     * is SQL NULL; otherwise the stored long is narrowed to int, so values outside int range wrap.
     */
    static Integer readInteger(Cursor cursor, int column)
    {
        return (
            column < 0 ||
            cursor.isNull(column)
        ) ? null : ( Integer )( Object )( int )cursor.getLong(column);
    }

    /**
     * Same null rules as readInteger, but keeps the full 64-bit value.
     */
    static Long readLong(Cursor cursor, int column)
    {
        return (
            column < 0 ||
            cursor.isNull(column)
        ) ? null : Long.valueOf(cursor.getLong(column));
    }

    /**
     * Null for a negative column index or SQL NULL, otherwise the column text.
     */
    static String readString(Cursor cursor, int column)
    {
        return (
            column < 0 ||
            cursor.isNull(column)
        ) ? null : cursor.getString(column);
    }

    /**
     * Encodes the roaming pair for the stored roaming column: 0 when not roaming, 1 when roaming
     * with no domestic flag, 2 when the domestic flag is true and 3 when it is false; for example
     * roamingCode(true, FALSE) gives 3.
     */
    private static Integer roamingCode(boolean b, Boolean flag)
    {
        return b ? (
            flag != null ? Integer.valueOf(flag.booleanValue() ? 2 : 3) : Integer.valueOf(1)
        ) : Integer.valueOf(0);
    }

    /**
     * Merges one new snapshot into its paired stored state and returns the merged copy, the column
     * values to write and the row id to update. With no snapshot the stored state is kept as the
     * same object with no values, unless subId_changed is set and the claimed subId differs, in
     * which case only subid is rewritten; with neither, null is returned. Type, slot, call, signal
     * level and error code take a new value only when it is non-null, while operator, roaming,
     * rssi, carrier name and data roaming can be held back by the rules below.
     */
    private PendingStateUpdate buildStateChange(
        ServiceRequest._ServiceComponent.Request request,
        SimStateSnapshot state, ServiceSnapshot snapshot,
        boolean subId_changed, Long subId
    )
    {
        PendingStateUpdate pendingstateupdate;
        boolean regStateUnknown;
        boolean currentRegStateUnknown;
        boolean regStateChanged;
        boolean subIdReplaced;
        boolean networkNameValid;
        boolean operatorSynced;
        boolean roamingChanged;
        boolean levelUnknown;
        boolean currentLevelUnknown;
        boolean rssiChanged;
        boolean carrierSynced;
        boolean voiceChanged;
        StringBuilder stringbuilder;
        Integer pil;
        pendingstateupdate = null;
        if(snapshot == null) {
            if (state != null) {
                pendingstateupdate = new PendingStateUpdate();
                if (subId_changed && !sameLong(state.elapsedTime, subId)) {
                    pendingstateupdate.state = new SimStateSnapshot(state);
                    pendingstateupdate.state.elapsedTime = subId;
                    pendingstateupdate.changed = true;
                    pendingstateupdate.values = new ContentValues();
                    pendingstateupdate.values.put("subid", subId);
                    // The stored durationMs serves as the row _id, so this write becomes an update
                    // of that row.
                    pendingstateupdate.rowId  = state.durationMs;
                } else {
                    pendingstateupdate.state = state;
                }
            }
            return pendingstateupdate;
        }
        pendingstateupdate       = new PendingStateUpdate();
        pendingstateupdate.state = new SimStateSnapshot(state);
        pendingstateupdate.values = new ContentValues();
        
        Long timestamp;
        // A null or negative snapshot timestamp counts as absent.
        if((timestamp = snapshot.timestamp) == null || timestamp < 0L){
            timestamp = null;
        }
        // When subId_changed is false, the passed subId is replaced by the snapshot's own
        // timestamp.
        if(!subId_changed) {
            subId = timestamp;
        }
        // The id is rewritten when it differs and either subId_changed is set, which lets a null
        // id overwrite a stored one, or the new id is non-null; e.g. stored 5, new timestamp null,
        // subId_changed false: the id stays 5.
        if(!sameLong(pendingstateupdate.state.elapsedTime, subId) && (subId_changed || subId != null)) {
            // Marks a switch from one known id to another; it later lets a non-empty name and the
            // signal fields through.
            subIdReplaced = pendingstateupdate.state.elapsedTime != null && subId != null;
            pendingstateupdate.state.elapsedTime = subId;
            pendingstateupdate.changed = true;
            pendingstateupdate.values.put("subid", subId);
            if(false) {
                stringbuilder = null;
                stringbuilder.append(" subId");
                appendHexLong(stringbuilder, subId);
            }
        } else {
            subIdReplaced = false;
        }
        regStateUnknown = isUnknownState(true, snapshot.regState);
        // With no stored state the registration state and roaming always count as changed, so a
        // new row receives both at once.
        if(state != null) {
            currentRegStateUnknown = isUnknownState(true, pendingstateupdate.state.queryCount);
            regStateChanged = pendingstateupdate.state.queryCount != snapshot.regState;
        } else {
            regStateChanged = true;
            currentRegStateUnknown = false;
        }
        if(regStateChanged) {
            pendingstateupdate.state.queryCount = snapshot.regState;
            pendingstateupdate.changed = true;
            pendingstateupdate.values.put("state", Integer.valueOf(snapshot.regState));
            if(false) {
                stringbuilder = null;
                stringbuilder.append(" stat");
                stringbuilder.append(snapshot.regState);
            }
        }
        // Type, slot and call follow the same rule: a differing non-null value is taken, a null
        // new value keeps the stored one.
        if(!sameInteger(pendingstateupdate.state.simMode, snapshot.networkType)) {
            if((pil = snapshot.networkType) != null){
                pendingstateupdate.state.simMode = pil;
                pendingstateupdate.changed = true;
                pendingstateupdate.values.put("type", pil);
                if(false) {
                    stringbuilder = null;
                    stringbuilder.append(" type");
                    stringbuilder.append(pil);
                }
            }
        }
        if(!sameInteger(pendingstateupdate.state.simSlot, snapshot.slot)) {
            if((pil = snapshot.slot) != null) {
                pendingstateupdate.state.simSlot = pil;
                pendingstateupdate.changed = true;
                pendingstateupdate.values.put("slot", pil);
                if(false) {
                    stringbuilder = null;
                    stringbuilder.append(" slot");
                    stringbuilder.append(pil);
                }
            }
        }
        if(!sameInteger(pendingstateupdate.state.cellCount, snapshot.cellId)) {
            if((pil = snapshot.cellId) != null) {
                pendingstateupdate.state.cellCount = pil;
                pendingstateupdate.changed = true;
                pendingstateupdate.values.put("call", pil);
                if(false) {
                    stringbuilder = null;
                    stringbuilder.append(" call");
                    stringbuilder.append(pil);
                }
            }
        }
        // True only when the id switched between two known values and the new name is non-empty.
        networkNameValid = subIdReplaced && !TextUtils.isEmpty(snapshot.name);
        if(!sameString(pendingstateupdate.state.operator, snapshot.name)) {
            // A differing operator is taken only when the new registration state is unknown or the
            // id switched with a named network; otherwise it is held back and operatorSynced goes
            // false, which can also block the roaming update below.
            if(!regStateUnknown && !networkNameValid) {
                operatorSynced = false;
            } else {
                String s;
                pendingstateupdate.state.operator = s = snapshot.name;
                pendingstateupdate.changed = true;
                pendingstateupdate.values.put("mccmnc", s);
                if(false) {
                    stringbuilder = null;
                    stringbuilder.append(" mnc");
                    stringbuilder.append(s);
                }
                operatorSynced = true;
            }
        } else{
            operatorSynced = true;
        }
        
        roamingChanged = false;
        if(state != null) {
            // Roaming is recomputed when the new registration state is unknown, or when the stored
            // one is known and the operator is in step. voiceRoamingDomestic is compared only while voiceRoaming is
            // true, because roamingCode ignores it otherwise.
            if(regStateUnknown || !currentRegStateUnknown && operatorSynced) {
                if(pendingstateupdate.state.voiceRoaming != snapshot.voiceRoaming) {
                    roamingChanged = true;
                }
                else if(pendingstateupdate.state.voiceRoaming){
                    roamingChanged = !sameBoolean(pendingstateupdate.state.voiceRoamingDomestic, snapshot.voiceRoamingDomestic);
                }
            }
        }
        else{
            roamingChanged = true;
        }
        
        if(roamingChanged) {
            pendingstateupdate.state.voiceRoaming = snapshot.voiceRoaming;
            pendingstateupdate.state.voiceRoamingDomestic = snapshot.voiceRoamingDomestic;
            // Example: voiceRoaming true with voiceRoamingDomestic null writes 1.
            Integer roamingCode = roamingCode(pendingstateupdate.state.voiceRoaming, pendingstateupdate.state.voiceRoamingDomestic);
            pendingstateupdate.changed = true;
            pendingstateupdate.values.put("roaming", roamingCode);
            if(false) {
                stringbuilder = null;
                stringbuilder.append(" roam");
                switch(roamingCode) {
                case 0:
                    stringbuilder.append('H');
                    break;
                case 1:
                default:
                    stringbuilder.append('R');
                    break;
                case 2:
                    stringbuilder.append('D');
                    break;
                case 3:
                    stringbuilder.append('I');
                    break;
                }
            }
        }
        // The signal level is kept in the merged state only; no column value is added for it.
        if(!sameInteger(pendingstateupdate.state.signalLevel, snapshot.stateCode)) {
            if((pil = snapshot.stateCode) != null) {
                pendingstateupdate.state.signalLevel = pil;
                pendingstateupdate.changed = true;
            }
        }
        // A null new level counts as known here.
        levelUnknown = false;
        if(snapshot.level != null) {
            levelUnknown = isUnknownState(false, snapshot.level.intValue());
        }
        // With a stored rssi, a differing level is held back only when the registration state did
        // not change, the new level is known or null, the stored one is unknown and no id switch
        // happened; with none stored, any non-null level is taken.
        if(pendingstateupdate.state.rssi != null) {
            currentLevelUnknown = isUnknownState(false, pendingstateupdate.state.rssi.intValue());
            if(!sameInteger(pendingstateupdate.state.rssi, snapshot.level)) {
                rssiChanged = !(!regStateChanged && !levelUnknown && currentLevelUnknown && !networkNameValid);
            } else {
                rssiChanged = false;
            }
        }
        else{
            rssiChanged = snapshot.level != null;
            currentLevelUnknown = false;
        }
        if(rssiChanged) {
            pendingstateupdate.state.rssi   = snapshot.level;
            pendingstateupdate.changed = true;
        }
        // The carrier name is held back under the same condition as rssi, tested against whether
        // rssi was actually taken.
        if(!sameString(pendingstateupdate.state.carrierName, snapshot.label)) {
            if(!rssiChanged && !levelUnknown && currentLevelUnknown && !networkNameValid) {
                carrierSynced = false;
            } else {
                pendingstateupdate.state.carrierName = snapshot.label;
                pendingstateupdate.changed = true;
                carrierSynced = true;
            }
        } else{
            carrierSynced = true;
        }
        if(!sameBoolean(pendingstateupdate.state.dataRoaming, snapshot.dataRoaming)) {
            // Both data roaming flags move together, and dataRoamingDomestic is compared only while dataRoaming is
            // true. The update is held back when the rssi was not taken, the new level is known,
            // and either the stored level is unknown or the carrier name was held back.
            voiceChanged = !(!rssiChanged && !levelUnknown && (currentLevelUnknown || !carrierSynced));
        } else if(pendingstateupdate.state.dataRoaming != null && pendingstateupdate.state.dataRoaming.booleanValue()
                && !sameBoolean(pendingstateupdate.state.dataRoamingDomestic, snapshot.dataRoamingDomestic)) {
            voiceChanged = !(!rssiChanged && !levelUnknown && (currentLevelUnknown || !carrierSynced));
        } else {
            voiceChanged = false;
        }
        if(voiceChanged) {
            pendingstateupdate.state.dataRoaming = snapshot.dataRoaming;
            pendingstateupdate.state.dataRoamingDomestic = snapshot.dataRoamingDomestic;
            pendingstateupdate.changed = true;
        }
        // The error code follows the non-null rule and, like signal level, rssi, carrier name and
        // data roaming, adds no column value.
        if(!sameInteger(pendingstateupdate.state.errorCode, snapshot.code)) {
            if((pil = snapshot.code) != null) {
                pendingstateupdate.state.errorCode = pil;
                pendingstateupdate.changed = true;
            }
        }
        // Only column changes lead to a write: the stored state's row id makes it an update, a
        // missing stored state leaves rowId null for an insert, and empty values become null so
        // queueUpsert skips the row even when changed is true.
        if(pendingstateupdate.values.size() > 0){
            if(state != null) {
                pendingstateupdate.rowId = state.durationMs;
            }
        } else{
            pendingstateupdate.values = null;
        }
        if(false && ((StringBuilder) (null)).length() - 0 > 0) {
            Log.i(getLogTag(), ((StringBuilder) (null)).toString());
        }
        return pendingstateupdate;
    }
    
    /**
     * The flag does not alter the result: both branches treat 1, 2 and 3 as known and every other
     * value, including 0 and negatives, as unknown.
     */
    private boolean isUnknownState(boolean flag, int status) {
        if (!flag) {
            switch (status) {
                case 1:
                case 2:
                case 3:
                    return false;
            }
        }
        else {
            switch (status) {
                case 1:
                case 2:
                case 3:
                    return false;
            }
        }
        return true;
    }

    /**
     * Adds one operation to arraylist only when there are values to write. The batch date string
     * and the elapsed-realtime value l are put into contentvalues itself, so the caller's map is
     * changed. A row id turns it into an update selected by _id = ?, otherwise it is an insert.
     */
    private void queueUpsert(
        ServiceRequest._ServiceComponent.Request request,
        Uri uri,
        ArrayList arraylist,
        Long rowId, ContentValues contentvalues,
        String date, long l
    )
    {
        ContentProviderOperation.Builder builder;
        if(contentvalues != null && contentvalues.size() > 0) {
            contentvalues.put("date", date);
            contentvalues.put("time", Long.valueOf(l));
            String s = "_id";
            s = s.concat(" = ?");
            if(rowId != null) {
                builder = android.content.ContentProviderOperation.newUpdate(uri);
                builder.withSelection(s, (new String[] {
                    rowId.toString()
                }));
            } else{
                builder = android.content.ContentProviderOperation.newInsert(uri);
            }
            builder.withValues(contentvalues);
            arraylist.add(builder.build());
        }
    }

    /**
     * Converts a stored state into the SlotState carried by the update request; null stays null.
     * The field names do not line up, e.g. simMode goes to slotId and simSlot to simId.
     */
    private static SlotState copyState(SimStateSnapshot st)
    {
        SlotState slotstate;
        if(st != null) {
            slotstate = new SlotState();
            slotstate.slotId = st.simMode;
            slotstate.simId = st.simSlot;
            slotstate.timestamp = st.elapsedTime;
            slotstate.flags = st.queryCount;
            slotstate.cellId = st.cellCount;
            slotstate.voiceRoaming = st.voiceRoaming;
            slotstate.voiceRoamingDomestic = st.voiceRoamingDomestic;
            slotstate.label = st.operator;
            slotstate.extra = st.cellId;
        } else{
            slotstate = null;
        }
        return slotstate;
    }

    /**
     * Runs one reconciliation batch and returns the merged states in new-state order, or null when
     * there are none. Operations are appended to values: one upsert per new state with column
     * changes, then a single delete for unmatched stored rows. chg is only tested for null, as the
     * switch for posting follow-up requests; str, when non-null, collects a trace.
     */
    LinkedList applyStateChanges(
        ServiceRequest._ServiceComponent.Request request,
        LinkedList cachedStates,
        Boolean      chg,
        LinkedList   newStates,
        Uri uri, ArrayList values,
        StringBuilder str
    )
    {
        // One date string and one elapsed time are shared by every write in the batch.
        long l = SystemClock.elapsedRealtime();
        DateFormatter df = new DateFormatter(null);
        String date = df.format(new Date());
        LinkedList<SimStateSnapshot> linkedList = new LinkedList<SimStateSnapshot>();
        StateMatchResult matchres = matchStates(newStates, cachedStates, str);
        Integer aint[];
        if(matchres != null)
            aint = matchres.intIds;
        else
            aint = null;
        
        // aint is null only when there are no new states; then no upserts happen, and every
        // non-null stored row is deleted below.
        if(aint != null) {
            // Only the first changed state also posts the follow-up requests.
            boolean posted = false;
            for(int i = 0; i < aint.length; i++) {
                SimStateSnapshot stateSnap = null;
                if(aint[i] != null) {
                    int iTmp = aint[i].intValue();
                    // A new state left unpaired merges against a null stored state and is
                    // therefore inserted.
                    if(cachedStates != null && cachedStates.size() > iTmp)
                        stateSnap = (SimStateSnapshot)cachedStates.get(iTmp);
                }
                Long tstamp = null;
                if(matchres.longIds != null && matchres.longIds.length > i) {
                    tstamp = matchres.longIds[i];
                }
                // subId_changed is true whenever more than one new state is present, so each
                // claimed timestamp, even a null one, is written as that state's id.
                PendingStateUpdate pend = buildStateChange(
                    request,
                    stateSnap,
                    (ServiceSnapshot)(newStates.get(i)),
                    newStates.size() > 1, tstamp
                );
                if(pend != null) {
                    if(pend.changed && chg != null) {
                        // posted is false only for the first changed state, so the four extra
                        // requests go out once per batch.
                        emitStateUpdates(request, stateSnap, pend.state, posted);
                        posted = true;
                    }
                    // pend.state may be the stored object itself when nothing changed.
                    linkedList.add(pend.state);
                    queueUpsert(
                        request, uri, values, pend.rowId,
                        pend.values, date, l
                    );
                }
                
                if(str != null) {
                    str.append(' ');
                    str.append(stateSnap);
                    if(pend != null && pend.changed) {
                        str.append(" -> ");
                        str.append(pend.state);
                    } else{
                        str.append("(same)");
                    }
                }
            }
        }
        
        if(cachedStates != null && cachedStates.size() > 0) {
            // Delete stored rows that were not matched to any new state.
            ContentProviderOperation.Builder builder = android.content.ContentProviderOperation.newDelete(uri);
            // The durationMs values of unpaired stored states form the id list, e.g. unpaired rows
            // 7 and 9 give _id IN (7, 9); null entries are skipped and no operation is added when
            // no id remains.
            StringBuilder stringbuilder = new StringBuilder();
            stringbuilder.append("_id");
            stringbuilder.append(" IN (");
            boolean hasIds = false;
            for(int i = 0; i < cachedStates.size(); i++) {
                if(containsInt(i, aint))
                    continue;
                SimStateSnapshot state = ( SimStateSnapshot )cachedStates.get(i);
                if(state != null) {
                    if(!hasIds) {
                        stringbuilder.append(state.durationMs);
                        hasIds = true;
                    } else{
                        stringbuilder.append(", ");
                        stringbuilder.append(state.durationMs);
                    }
                }
            }
            if(hasIds) {
                builder.withSelection(stringbuilder.append(')').toString(), null);
                values.add(builder.build());
            }
        }
        return linkedList.size() <= 0 ? null : linkedList;
    }

    /**
     * Linear search skipping null entries; a null or empty array contains nothing.
     */
    private static boolean containsInt(int i, Integer aint[])
    {
        boolean flag = false;
        if(aint != null && aint.length > 0) {
            for(int j = 0; !flag && j < aint.length; j++)
                if(aint[j] != null && aint[j].intValue() == i)
                    flag = true;

        }
        return flag;
    }

    /**
     * Same search as containsInt, for Long ids.
     */
    private static boolean containsLong(long l, Long along[])
    {
        boolean flag = false;
        if(along != null && along.length > 0) {
            for(int i = 0; !flag && i < along.length; i++)
                if(along[i] != null && along[i].longValue() == l)
                    flag = true;

        }
        return flag;
    }

    /**
     * Claims the timestamp of new state i as its id unless it is null or already claimed.
     */
    private static void claimTimestamp(LinkedList pend, int i, Long along[])
    {
        ServiceSnapshot serviceSnapshot = (ServiceSnapshot) pend.get(i);
        if (serviceSnapshot != null && serviceSnapshot.timestamp != null &&
            !containsLong((long) serviceSnapshot.timestamp, along))
            along[i] = serviceSnapshot.timestamp;
    }

    /**
     * Two nulls are equal; null against a value is unequal.
     */
    private static boolean sameBoolean(Boolean flag, Boolean flag1)
    {
        boolean bFlag = false;
        if(flag != null) {
            if(flag1 != null)
                bFlag = flag.booleanValue() == flag1.booleanValue();
        } else{
            if(flag1 == null)
                bFlag = true;
        }
        return bFlag;
    }
    
    /**
     * Same null rules as sameBoolean, comparing the unboxed values.
     */
    private static boolean sameInteger(Integer int1, Integer int2)
    {
        return int1 != null ? (
            int2 != null ? (int1.intValue() == int2.intValue()) : false
        ) : (
            int2 == null ? true : false
        );
    }

    private static boolean sameLong(Long long1, Long long2)
    {
        return long1 != null ? (
            long2 != null ? (long1.longValue() == long2.longValue()) : false
        ) : (
            long2 == null ? true : false
        );
    }

    /**
     * Null and empty strings count as the same, so a name going from empty to null is no change.
     */
    private static boolean sameString(String s1, String s2)
    {
        return !TextUtils.isEmpty(s1) ? (!TextUtils.isEmpty(s2) ? TextUtils.equals(s1, s2) : false) :
               TextUtils.isEmpty(s2);
    }

    /**
     * Posts a state-update request carrying copies of the old and new state, named by the request
     * name plus 1.; when the flag is false it also posts four more requests with suffixes 2. to 5.
     * applyStateChanges passes false only for the first changed state in a batch.
     */
    private void emitStateUpdates(
        ServiceRequest._ServiceComponent.Request request,
        SimStateSnapshot state1, SimStateSnapshot state2,
        boolean applyChanges
    )
    {
        RqojServiceStateUpdate requestobject = new RqojServiceStateUpdate((new StringBuilder()).append(request.getName()).append("1.").toString());
        requestobject.oldState = copyState(state1);
        requestobject.newState = copyState(state2);
        post(requestobject);
        if(!applyChanges) {
            post(new RqojDataServiceStateUpdate((new StringBuilder()).append(request.getName()).append("2.").toString()));
            post(new RqojServiceChangeCompensation((new StringBuilder()).append(request.getName()).append("3.").toString()));
            post(new RqojSummaryServiceUpdate((new StringBuilder()).append(request.getName()).append("4.").toString()));
            post(new RqojApnServiceStateUpdate((new StringBuilder()).append(request.getName()).append("5.").toString()));
        }
    }

    /**
     * Writes '-' when value equals the sentinel dashValue, otherwise the decimal value.
     */
    static void appendIntOrDash(StringBuilder s, int value, int dashValue)
    {
        if( dashValue == value )
            s.append('-');
        else
            s.append(value);
    }


    /**
     * Null gives '-', true '1' and false '0'.
     */
    static void appendBooleanFlag(StringBuilder s, Boolean flag)
    {
        char c = '-';
        if(flag != null)
            c = flag != false? '1' : '0';
        s.append(c);
    }

    /**
     * Writes a sign and the hex magnitude, e.g. -255 as -ff, or '-' for null; a null builder is
     * left alone.
     */
    private static void appendHexLong(StringBuilder str, Long lval)
    {
        if(str != null) {
            if(lval != null) {
                long ll = lval.longValue();
                if(ll < 0) {
                    str.append('-');
                    ll = -ll;
                }
                str.append(Long.toHexString(ll));
            } else{
                str.append('-');
            }
        }
    }

    /**
     * Pairs each new service snapshot with a cached state: first by slot, then by
     * network type, then by subscription id, and finally with any cached state left over.
     */
    private StateMatchResult matchStates(LinkedList pend, LinkedList cached, StringBuilder str)
    {
        Integer aint[];
        Long along[];
        
        int len = 0, i, j;
        
        // Both arrays have one slot per new state: intIds holds the paired cached index or null,
        // longIds the timestamp claimed as that state's id; with no new states both stay null.
        if( pend != null && ( len = pend.size() ) > 0 ) {
            aint   =  new Integer[len];
            along  =  new Long[len];
        } else{
            aint =  null;
            along = null;
        }
        
        if( aint != null ) {
            if( str != null )
                str.append(" \"");
            // Keys already used for a match in the first two passes, so two new states sharing a
            // slot or type cannot both pair on it and the later one falls through to a later pass.
            Integer atmpSlot[] = new Integer[len];
            Integer atmpType[] = new Integer[len];
            for( i=0; i<len; i++ ) {
                ServiceSnapshot   serviceSnapshot;
                if ( aint[i] == null &&
                     (serviceSnapshot = (ServiceSnapshot) pend.get(i)) != null &&
                     serviceSnapshot.slot != null &&
                     !containsInt(serviceSnapshot.slot, atmpSlot) )
                {
                    // findMatchingIndex skips cached indices already in aint, so each stored state
                    // pairs at most once.
                    aint[i] = findMatchingIndex(serviceSnapshot, cached, 1, aint);
                    if (aint[i] != null) {
                        atmpSlot[i] = serviceSnapshot.slot;
                        if( str != null )
                            str.append(i);
                        // A paired state claims its timestamp only if no earlier state claimed the
                        // same value, keeping the ids unique.
                        if (serviceSnapshot.timestamp != null &&
                            !containsLong(serviceSnapshot.timestamp, along)) {
                            along[i] = serviceSnapshot.timestamp;
                            if (str != null) {
                                str.append('A');
                            }
                        }
                        else if (str != null) {
                            str.append('B');
                            continue;
                        }
                    }
                }
            }
            for (i=0;i<len;i++) {
                ServiceSnapshot serviceSnapshot;
                // Network type 1 is never used as a matching key in this pass.
                if (aint[i] == null &&
                    (serviceSnapshot = (ServiceSnapshot) pend.get(i)) != null &&
                    serviceSnapshot.networkType != null && 
                    serviceSnapshot.networkType != 1 &&
                    !containsInt(serviceSnapshot.networkType, atmpType))
                {
                   
                    aint[i] = findMatchingIndex(serviceSnapshot, cached, 2, aint);
                    if (aint[i] != null) {
                        atmpType[i] = serviceSnapshot.networkType;
                        if (str != null) {
                            str.append(i);
                        }
                        if (serviceSnapshot.timestamp != null &&
                            !containsLong(serviceSnapshot.timestamp, along)) {
                            along[i] = serviceSnapshot.timestamp;
                            if (str != null) {
                                str.append('C');
                            }
                        }
                        else if (str != null) {
                            str.append('D');
                            continue;
                        }
                        
                    }
                }
            }
            // The third pass pairs by timestamp against the stored elapsedTime, and only for
            // timestamps not yet claimed.
            for (i=0;i<len;i++) {
                ServiceSnapshot serviceSnapshot;
                if (aint[i] == null &&
                    (serviceSnapshot = (ServiceSnapshot) pend.get(i)) != null &&
                    serviceSnapshot.timestamp != null &&
                    !containsLong((long) serviceSnapshot.timestamp, along))
                {
                    aint[i] = findMatchingIndex(serviceSnapshot, cached, 3, aint);
                    if (aint[i] != null) {
                        along[i] = serviceSnapshot.timestamp;
                        if (str != null) {
                            str.append(i);
                            str.append('E');
                        }
                    }
                }
            }

            // The last pass hands leftover stored states to leftover new states in index order,
            // with j only moving forward. Example: new slots 0 and 1 and one stored state with
            // slot 1: pass one gives [null, 0], here j finds no free index, so new state 0 only
            // claims its timestamp and is later inserted.
            for (i=0,j=0;i<len;i++) {
                if (aint[i] != null)
                {
                    continue;
                }
                if (cached == null)
                {
                    claimTimestamp(pend, i, along);
                    continue;
                }
                for (;j < cached.size(); j++) {
                    if(!containsInt(j, aint))
                        break;
                }
                if(j >= cached.size() ) {
                    claimTimestamp(pend, i, along);
                    continue;
                }

                aint[i] = j;
                j++;
                if (str != null) {
                    str.append(i);
                }
                ServiceSnapshot serviceSnapshot;
                // If the timestamp is missing or already claimed, longIds[i] stays null.
                if ((serviceSnapshot = (ServiceSnapshot) pend.get(i)) == null
                     || serviceSnapshot.timestamp == null
                     || containsLong((long) serviceSnapshot.timestamp, along)) {
                    if (str != null) {
                        str.append('H');
                    }
                }
                else {
                    along[i] = serviceSnapshot.timestamp;
                    if (str != null) {
                        str.append(i);
                        str.append('G');
                    }
                }
            }

            if (str != null) {
                str.append('\"');
            }
        }
        StateMatchResult matchresult = new StateMatchResult();
        matchresult.intIds = aint;
        matchresult.longIds = along;
        return matchresult;
    }

    /**
     * Returns the first stored index not yet in aint whose key equals the snapshot's: slot against
     * simSlot for type 1, networkType against simMode for 2, timestamp against elapsedTime for 3;
     * any other type, a null snapshot or a null list gives null.
     */
    private Integer findMatchingIndex(ServiceSnapshot serviceSnapshot, LinkedList cached, int nType, Integer aint[])
    {
        SimStateSnapshot cachedSnapshot;
        boolean isval = false;

        if(serviceSnapshot != null && cached != null) {
            int i = 0;
            Integer idx = null;
            while(idx == null && i < cached.size()) {
                if(containsInt(i, aint)) {
                    cachedSnapshot = null;
                } else {
                    cachedSnapshot = (SimStateSnapshot)cached.get(i);
                }
                if(cachedSnapshot != null) {
                    switch( nType ) {
                        case 1:
                            isval = sameInteger(serviceSnapshot.slot, cachedSnapshot.simSlot);
                            break;
                        case 2:
                            isval = sameInteger(serviceSnapshot.networkType, cachedSnapshot.simMode);
                            break;
                        case 3:
                            isval = sameLong(serviceSnapshot.timestamp, cachedSnapshot.elapsedTime);
                            break;
                        default:
                            isval = false;
                            break;
                    }
                    if(isval) {
                        idx = Integer.valueOf(i);
                    }
                }
                i++;
            }
            return idx;
        } else {
            return null;
        }
    }
}
