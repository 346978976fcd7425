/*
 * Row schema for the ota table (_id, ind, time) plus static helpers that read, write, print and
 * prune those rows through the owning TelecommClient's provider. Entries are built with
 * fromValues, stored by saveEntries, which drops _id so the store assigns it, and capped by
 * pruneEntries at the 15 rows with the highest _id. queryEntries is the shared read path; it sorts
 * by _id descending, and pruning relies on that order to find the lowest ids at the list tail.
 */
package com.htc.telecomm.pco;

import android.content.ContentValues;
import android.util.Log;

import com.htc.apputil2.ColumnBinding;
import com.htc.apputil2.DbTable;
import com.htc.apputil2.RequestTarget;
import com.htc.apputil2.Schema;
import com.htc.telecomm.pco2.TelecommClient;

import java.io.PrintWriter;
import java.util.Date;
import java.util.LinkedList;

public class OtaEntry implements Schema {
    public static final int[] VERSIONS = new int[] { 11 };

    public Long id;
    public Long ind;
    /**
     * Set from the time column read as milliseconds since the epoch; see fromValues.
     */
    public Date time;

    @Override
    public String getTableName() {
        return "ota";
    }

    @Override
    public String[] getColumnNames() {
        return new String[] {
            "_id",
            "ind",
            "time"
        };
    }

    @Override
    public ColumnBinding findColumn(String name) {
        return bindColumn(this, name);
    }

    @Override
    public void reportError(Throwable t) { }

    /**
     * Clears the field named by colName and returns a new binding; an unknown name returns null,
     * matching is case-sensitive, and a null name throws NullPointerException.
     */
    private static ColumnBinding bindColumn(OtaEntry e, String colName) {
        ColumnBinding rv = new ColumnBinding();
        if (colName.equals("_id")) {
            e.id = null;
        } else if (colName.equals("ind")) {
            e.ind = null;
        } else if (colName.equals("time")) {
            e.time = null;
        } else {
            rv = null;
        }
        return rv;
    }

    /**
     * Returns null for a null entry and an empty string when ind is null; otherwise ind's decimal
     * text, such as 3.
     */
    static String describeInd(OtaEntry e) {
        String rv = null;
        if (e != null) {
            StringBuilder sb = new StringBuilder();
            if (e.ind != null) {
                sb.append(e.ind);
            }
            rv = sb.toString();
        }
        return rv;
    }

    static void dumpEntry(OtaEntry e, PrintWriter pw) {
        // Prints id, an optional bracketed time and ind; for example id 7 and ind 3 with no time
        // print as 7 3, and a null id or ind prints as null.
        pw.println(new StringBuilder()
            .append(e.id)
            .append(e.time != null ? new StringBuilder(" [")
                .append(e.time.toString())
                .append(']').toString() : "")
            .append(' ')
            .append(e.ind)
            .toString());
    }

    /**
     * The id stays null, and time stays null when the time key is missing.
     */
    static OtaEntry fromValues(ContentValues cv) {
        OtaEntry rv = new OtaEntry();
        rv.ind = cv.getAsLong("ind");
        Long lval = cv.getAsLong("time");
        if (lval != null) {
            rv.time = new Date(lval);
        }
        return rv;
    }

    private static LinkedList<OtaEntry> queryEntries(RequestTarget mRequestTarget,
                                                  DbTable mOtaTable,
                                                  boolean justTheLatest) {
        // Stays null when the request target has no owning client.
        LinkedList<OtaEntry> store = null;
        TelecommClient tc = (TelecommClient) mRequestTarget.getOwner();
        if (tc != null) {
            // Unfiltered query ordered by _id descending, so the head holds the highest id and the
            // tail the lowest.
            store = mOtaTable.queryCursor(
                            tc.getProvider(),
                            mOtaTable.resolveTableName(),
                            null,
                            null,
                            null,
                            null,
                            null,
                            new StringBuilder()
                                .append("_id")
                                .append(" DESC")
                                .toString());
            // Keeps only the head, the row with the highest _id; an empty result stays empty.
            if (justTheLatest && (store != null)) {
                while (store.size() > 1) {
                    store.removeLast();
                }
            }
        }
        return store;
    }

    private static void writeEntries(RequestTarget mRequestTarget,
                                  DbTable mOtaTable,
                                  LinkedList<OtaEntry> allTheEntries) {
        ContentValues[] o = new ContentValues[allTheEntries.size()];
        for (int ii = 0; ii < o.length; ++ii) {
            // Removing _id leaves the id to the store, so an entry's own id is never written.
            o[ii] = mOtaTable.buildContentValues(null, allTheEntries.get(ii), null);
            o[ii].remove("_id");
        }
        TelecommClient tc = (TelecommClient) mRequestTarget.getOwner();
        // One bulk insert for all entries; an empty list sends an empty array.
        tc.getProvider().bulkInsert3(mOtaTable.resolveTableName(), o);
    }

    private static Long[] removeOldEntries(RequestTarget mRequestTarget,
                                        DbTable mOttable) {
        Long[] removals = null;
        LinkedList<OtaEntry> store = queryEntries(mRequestTarget, mOttable, false);
        // Prunes only beyond 15 rows; with 15 or fewer, or no owner, nothing is deleted and null
        // is returned.
        if (store != null && store.size() > 15) {
            // too many data, make room!
            final int len = store.size();
            // "d" is the number to delete
            int d = len - 15;
            removals = new Long[d];
            for (int ii = 0; ii < removals.length; ++ii) {
                // Takes ids from the tail, where the lowest ids sit; with 20 rows d = 5 and
                // indices 19 down to 15 are removed.
                removals[ii] = store.get(len - ii - 1).id;
            }
            if (removals.length > 0) {
                String[] ss = new String[removals.length];
                int sx = 0;
                StringBuilder sb = new StringBuilder();
                sb.append("_id")
                    .append(" IN ");
                // Adds one placeholder per non-null id, giving for example _id IN (?,?,?); sx
                // counts them so null ids are skipped.
                for (int ii = 0; ii < ss.length; ++ii) {
                    if (removals[ii] != null) {
                        sb.append((sx == 0) ? "(?" : ",?");
                        ss[sx++] = Long.toString(removals[ii]);
                    }
                }
                sb.append(')');
                // If every id was null there is no placeholder and nothing is deleted.
                if (sx > 0) {
                    TelecommClient tc = (TelecommClient) mRequestTarget.getOwner();
                    int rls = tc.getProvider().delete3(mOttable.resolveTableName(),
                            sb.toString(), ss);
                    // In strict mode the clause and the deleted row count are logged under the
                    // target's description.
                    if (RequestTarget.isStrict()) {
                        sb.append(" number removed: ").append(rls);
                        Log.d(mRequestTarget.describe(), sb.toString());
                    }
                }
            }
        }
        // The returned ids run from the lowest _id upward and keep any nulls that were skipped in
        // the delete.
        return removals;
    }

    public static void saveEntries(RequestTarget mRequestTarget,
                                  DbTable mOtaTable,
                                  LinkedList<OtaEntry> entries) {
        writeEntries(mRequestTarget, mOtaTable, entries);
    }

    public static Long[] pruneEntries(RequestTarget mRequestTarget,
                                               DbTable mOtaTable) {
        return removeOldEntries(mRequestTarget, mOtaTable);
    }
}
