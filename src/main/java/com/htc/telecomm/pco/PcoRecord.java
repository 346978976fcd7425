/*
 * Models one row of the "pco" table, with static helpers that read, insert, update and trim rows
 * through the TelecommClient provider reached from a RequestTarget owner. Reads come back newest
 * first by _id. Writes strip _id, so the provider either assigns it or matches on it. As a Schema
 * the class names its table and five columns, and findColumn clears the field of a known column.
 * dump and describe turn a record into one line of text.
 */
package com.htc.telecomm.pco;

import android.content.ContentValues;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.htc.apputil2.ColumnBinding;
import com.htc.apputil2.DbTable;
import com.htc.apputil2.RequestTarget;
import com.htc.apputil2.Schema;
import com.htc.telecomm.pco2.TelecommClient;

import java.io.PrintWriter;
import java.util.Date;
import java.util.LinkedList;

public class PcoRecord implements Schema
{
    /**
     * Of these fields, only id, priority, pco, pdn and time are listed by getColumnNames.
     */
    public Long id;
    public Long uid;
    public Long priority;

    public String pco;
    public String pdn;

    public String state;
    public String subState;
    public String detail;

    public Date time;

    public final static int[] thresholds = new int[] { 6, 8 };

    public final static String[] releaseDates = new String[] {
            "20151016",
            "20151201",
            "20160412",
    };

    /**
     * A null argument skips its test, so matches(null, null) is true. Otherwise owner must equal
     * pco and src must equal pdn, and TextUtils.equals treats two nulls as equal.
     */
    public boolean matches(String owner, String src)
    {
        boolean test = true;
        if (owner != null)
        {
            test = TextUtils.equals(owner, pco);
        }
        if (test && src != null)
        {
            test = TextUtils.equals(src, pdn);
        }
        return test;
    }

    /**
     * Returns "prepaid" for any model name ending in PP, which also covers UNPP. It returns null
     * otherwise, including when MODEL is null.
     */
    public static String getPlanType()
    {
        String planType = null;
        if (Build.MODEL != null)
        {
            if (Build.MODEL.endsWith("PP") || Build.MODEL.endsWith("UNPP"))
            {
                planType = "prepaid";
            }
        }
        return planType;
    }

    public static LinkedList loadList(RequestTarget owner, DbTable table, boolean checkPriority)
    {
        return queryList(owner, table, checkPriority);
    }

    public static void insertAll(RequestTarget owner, DbTable table, LinkedList list)
    {
        insertAllRows(owner, table, list);
    }

    public static void updateRecord(RequestTarget owner, DbTable table, PcoRecord entry)
    {
        updateRecordRow(owner, table, entry);
    }

    public static Long  [] trimOldRecords(RequestTarget query, DbTable table)
    {
        return trimOldRecordIds(query, table);
    }

    /**
     * Copies priority, pco, pdn, state, subState, detail and time (epoch milliseconds to Date).
     * Missing keys leave fields null, and id and uid are always null.
     */
    static PcoRecord fromValues(ContentValues values)
    {
        PcoRecord pcoRecord = new PcoRecord();
        pcoRecord.priority = values.getAsLong("priority");
        pcoRecord.pco = values.getAsString("pco");
        pcoRecord.pdn = values.getAsString("pdn");
        pcoRecord.state = values.getAsString("state");
        pcoRecord.subState = values.getAsString("subState");
        pcoRecord.detail = values.getAsString("detail");
        Long time = values.getAsLong("time");
        if (time != null)
        {
            pcoRecord.time = new Date(time);
        }
        return pcoRecord;
    }

    /**
     * Returns null when the owner gives no TelecommClient; otherwise rows come newest first. With
     * checkPriority only rows that have a priority are read, and the list is cut to the newest
     * one, so it holds at most one record.
     */
    private static LinkedList queryList(RequestTarget owner, DbTable table, boolean checkPriority)
    {
        TelecommClient client = (TelecommClient)owner.getOwner();
        LinkedList thisList = null;
        if (client != null)
        {
            String selection = null;
            if (checkPriority)
            {
                selection = "priority" + " IS NOT NULL";
            }
            thisList = table.queryCursor(client.getProvider(), table.resolveTableName(),
                null, null, null, selection, null, "_id" + " DESC");
            if (checkPriority && thisList != null)
            {
                while (thisList.size() > 1)
                {
                    thisList.removeLast();
                }
            }
        }
        return thisList;
    }

    private static void insertAllRows(RequestTarget owner, DbTable table, LinkedList list)
    {
        // The list must be non-null, and each element is cast to Schema.
        ContentValues[] valuesArray = new ContentValues[list.size()];
        for (int index = 0; index < valuesArray.length; ++index)
        {
            valuesArray[index] = table.buildContentValues(null, (Schema)list.get(index), null);
            // _id is dropped so the provider assigns new ids instead of reusing the records' ones.
            valuesArray[index].remove("_id");
        }
        TelecommClient client = (TelecommClient)owner.getOwner();
        client.getProvider().bulkInsert3(table.resolveTableName(), valuesArray);
    }

    private static void updateRecordRow(RequestTarget owner, DbTable table, PcoRecord entry)
    {
        ContentValues values = table.buildContentValues(null, (Schema)entry, null);
        // _id is only used to match the row, never rewritten.
        values.remove("_id");
        String selection = "_id" + " = ?";
        // entry.id must be set, or unboxing fails here before anything is written.
        String[] args = new String[] { Long.toString(entry.id) };
        TelecommClient client = (TelecommClient)owner.getOwner();
        client.getProvider().update4(table.resolveTableName(), values, selection, args);
    }

    // Deletes the rows above MAX_RECORDS: rows without priority first, oldest first,
    // while the newest rows with and without priority are kept.
    private static Long[] trimOldRecordIds(RequestTarget owner, DbTable table)
    {
        LinkedList<PcoRecord> recordList = PcoRecord.loadList(owner, table, false);
        final int MAX_RECORDS = 30;
        Long [] trimIds = null;
        // Nothing is trimmed at 30 rows or fewer. With 32 rows, removeIds has 2 slots.
        if (recordList != null && recordList.size() > MAX_RECORDS)
        {
            Long [] removeIds = new Long[recordList.size() - MAX_RECORDS];
            int ix = 0;
            int preIx = -1;
            int noneIx = -1;
            int removeIx = 0;
            // Scans newest first. The first row without a priority is kept as noneIx. Later
            // priority-less rows before the first priority row fill removeIds newest first. The
            // loop breaks one row after the first priority row, leaving ix there.
            for (ix = 0; ix < recordList.size(); ++ix)
            {
                if (preIx >= 0)
                {
                    break;
                }
                else if (recordList.get(ix).priority != null)
                {
                    preIx = ix;
                }
                else if (noneIx < 0)
                {
                    noneIx = ix;
                }
                else if (removeIx < removeIds.length)
                {
                    removeIds[removeIx] = recordList.get(ix).id;
                    // A null id is not counted, so the next pick overwrites its slot.
                    if (removeIds[removeIx] != null)
                    {
                        ++removeIx;
                    }
                }
            }
            // With no priority row the scan ran to the end and its picks are dropped. Removal
            // restarts from the oldest row and goes down to just after noneIx.
            if (preIx < 0)
            {
                removeIx = 0;
                ix = noneIx + 1;
            }
            // Visits indexes from the oldest down to ix inclusive and takes the priority-less
            // rows. For example, take 32 rows where rows 0 and 1 lack a priority, row 2 has one,
            // and the rest lack one. The scan keeps row 0, picks row 1 and stops with ix = 3, then
            // this loop adds row 31.
            int noneOff = recordList.size();
            while (removeIx < removeIds.length && ix < noneOff--)
            {
                if (recordList.get(noneOff).priority == null)
                {
                    removeIds[removeIx] = recordList.get(noneOff).id;
                    if (removeIds[removeIx] != null)
                    {
                        ++removeIx;
                    }
                }
            }
            // Only if slots remain, priority rows in the same range are taken oldest first. When
            // every row has a priority, the scan stops at ix = 1, so any row but the newest can be
            // picked.
            int preOff = recordList.size();
            while (removeIx < removeIds.length && ix < preOff--)
            {
                if (recordList.get(preOff).priority != null)
                {
                    removeIds[removeIx] = recordList.get(preOff).id;
                    if (removeIds[removeIx] != null)
                    {
                        ++removeIx;
                    }
                }
            }
            // trimIds keeps only the counted picks. Each is bound as one ? in a single "_id IN
            // (?,?)" clause and returned to the caller.
            if (removeIx > 0)
            {
                trimIds = new Long[removeIx];
                System.arraycopy(removeIds, 0, trimIds, 0, removeIx);
                int removeLen = removeIx;
                int trimLen = 0;
                String[] trimIn = new String[removeLen];
                StringBuilder trimSb = new StringBuilder();
                trimSb.append("_id");
                trimSb.append(" IN ");
                for (int trimIx = 0; trimIx < removeLen; ++trimIx)
                {
                    if (trimIds[trimIx] == null)
                    {
                        continue;
                    }
                    trimSb.append(trimLen == 0 ? "(?" : ",?");
                    trimIn[trimLen] = Long.toString(trimIds[trimIx]);
                    ++trimLen;
                }
                trimSb.append(')');
                if (trimLen > 0)
                {
                    TelecommClient client = (TelecommClient)owner.getOwner();
                    int numRemoved = client.getProvider().delete3(table.resolveTableName(), trimSb.toString(), trimIn);
                    // In strict mode the clause and the deleted count go to the debug log.
                    if (RequestTarget.isStrict())
                    {
                        trimSb.append(" number removed: ").append(numRemoved);
                        Log.d(owner.describe(), trimSb.toString());
                    }
                }
            }
        }
        return trimIds;
    }

    @Override
    public String getTableName()
    {
        return "pco";
    }

    /**
     * state, subState, detail and uid are not among these columns.
     */
    @Override
    public String[] getColumnNames()
    {
        return new String[] { "_id", "priority", "pco", "pdn", "time" };
    }

    @Override
    public void reportError(Throwable error)
    {
    }

    /**
     * Sets the named field to null and returns a new ColumnBinding for _id, priority, pco, pdn and
     * time. Any other name, such as "state", returns null and changes nothing. name must not be
     * null.
     */
    @Override
    public ColumnBinding findColumn(String name)
    {
        return clearField(this, name);
    }

    private static ColumnBinding clearField(PcoRecord pcoRecord, String name)
    {
        ColumnBinding column = new ColumnBinding();
        if (name.equals("_id"))
        {
            pcoRecord.id = null;
        }
        else if (name.equals("priority"))
        {
            pcoRecord.priority = null;
        }
        else if (name.equals("pco"))
        {
            pcoRecord.pco = null;
        }
        else if (name.equals("pdn"))
        {
            pcoRecord.pdn = null;
        }
        else if (name.equals("time"))
        {
            pcoRecord.time = null;
        }
        else
        {
            column = null;
        }
        return column;
    }

    /**
     * Prints the id, a marker, the time in brackets, describe's text and, when uid differs from
     * this process, " from" followed by the uid. The marker is "(x)" with no priority. Priority 3
     * gives blanks for an own or unset uid and "(i)" otherwise, 7 gives "(H)", 15 gives "(f)", and
     * any other number appears in parentheses. For example, id 12 with priority 7, no time and no
     * uid prints "12(H) " and then the description.
     */
    static void dump(PcoRecord entry, PrintWriter out)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(entry.id);
        if (entry.priority == null)
        {
            sb.append("(x)");
        }
        else
        {
            switch (entry.priority.intValue())
            {
            case 3:
                {
                    // Comparing the Long with an int unboxes it, so the values compare
                    // numerically.
                    if (entry.uid == null || entry.uid == Process.myUid())
                    {
                        sb.append("   ");
                    }
                    else
                    {
                        sb.append("(i)");
                    }
                }
                break;
            case 7:
                {
                    sb.append("(H)");
                }
                break;
            case 15:
                {
                    sb.append("(f)");
                }
                break;
            default:
                {
                    sb.append('(');
                    sb.append(entry.priority);
                    sb.append(')');
                }
                break;
            }
        }
        if (entry.time != null)
        {
            sb.append(" [");
            sb.append(entry.time.toString());
            sb.append(']');
        }
        sb.append(' ');
        sb.append(entry);
        if (entry.uid != null && entry.uid.intValue() != Process.myUid())
        {
            sb.append(" from");
            sb.append(entry.uid);
        }
        out.println(sb.toString());
    }

    /**
     * Builds "pdn-pco:state/subState/detail:priority". pdn and its dash appear only when pdn is
     * non-empty, the detail part only when subState is set, and the priority only when it is not
     * 3. For example, pdn "x", pco "a", state "up", no subState and priority 3 give "x-a:up/". A
     * null entry gives null.
     */
    static String describe(PcoRecord entry)
    {
        if (entry == null)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(entry.pdn))
        {
            sb.append(entry.pdn);
            sb.append('-');
        }
        if (entry.pco != null)
        {
            sb.append(entry.pco);
        }
        sb.append(':');
        if (entry.state != null)
        {
            sb.append(entry.state);
        }
        sb.append('/');
        if (entry.subState != null)
        {
            sb.append(entry.subState);
            sb.append('/');
            if (entry.detail != null)
            {
                sb.append(entry.detail);
            }
        }
        if (entry.priority != null && entry.priority.longValue() != 3L)
        {
            sb.append(':');
            sb.append(entry.priority);
        }
        return sb.toString();
    }

    @Override
    public String toString()
    {
        return describe(this);
    }
}
