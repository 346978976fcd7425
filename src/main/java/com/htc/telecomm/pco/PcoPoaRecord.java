/*
 * Models one row of the pcopoa table, a state, subState and detail triple with an owning uid and
 * optional time, and maps it to and from database columns through the Schema methods and
 * ContentValues. The matches overloads treat null arguments as wildcards, and isActivating builds
 * on them to give a three-valued answer. describe and dump render a row as text for debugging. The
 * static helpers go through the RequestTarget's owner, cast to TelecommClient, to read records
 * newest first, insert a new one, and prune the table once it holds more than thirty rows.
 */
package com.htc.telecomm.pco;

import android.content.ContentValues;
import android.os.Process;
import android.provider.BaseColumns;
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

public class PcoPoaRecord implements Schema {
    public static final int[] supportedVersions = new int[] { 8 };
    /**
     * Holds the _ID column; fromValues never sets it and insertRecord strips it, so the database
     * assigns it.
     */
    public Long       rowId;
    public Long       uid;
    public String     state;
    public String     subState;
    public String     detail;
    public Date       time;

    /**
     * Each non-null argument must equal its field exactly, with TextUtils.equals treating two
     * nulls as equal; a null argument skips that field, so matches(null, null, null) is always
     * true.
     */
    public boolean matches(String example1, String example2, String example3) {
        // assume matching field values
        boolean success = true;

        if (example1 != null) {
            // compare partially
            success = TextUtils.equals(example1, this.state);
        }

        if (success && example2 != null) {
            // compare partially
            success = TextUtils.equals(example2, this.subState);
        }

        if (success && example3 != null) {
            // compare partially
            success = TextUtils.equals(example3, this.detail);
        }

        return success;
    }

    /**
     * A null status never matches; its null fields act as wildcards, so a status holding only
     * state POA matches any record whose state is POA.
     */
    public boolean matches(PcoPoaRecord status) {
        // access status internals
        return status != null? matches(status.state, status.subState, status.detail): false;
    }

    /**
     * Returns FALSE unless state is POA and subState is new or upgrade. Within those, the details
     * requesting, wait-call-end, wait-e911-end, rebooting and 2nd-rebooting give null, activating
     * and still-working give TRUE, and any other detail gives FALSE. For example
     * POA/upgrade/rebooting yields null and POA/new/done yields FALSE.
     */
    public Boolean isActivating() {
        Boolean result = Boolean.FALSE;

        if (matches("POA", "new", null) || matches("POA", "upgrade", null)) {
            if (matches(null, null, "requesting") || matches(null, null, "wait-call-end") ||
                matches(null, null, "wait-e911-end") ||
                matches(null, null, "rebooting") || matches(null, null, "2nd-rebooting"))
            {
                // undecided while in a transitional detail state
                result = null;
            } else if (matches(null, null, "activating") || matches(null, null, "still-working")) {
                // activation is still running
                result = Boolean.TRUE;
            }
        }

        return result;
    }

    /**
     * With current set the list holds at most the record with the highest _ID; otherwise it holds
     * every record, highest _ID first.
     */
    public static LinkedList queryList(RequestTarget caller, DbTable instance, boolean current) {
        return queryRecords(caller, instance, current);
    }

    public static void saveRecord(RequestTarget caller, DbTable instance, PcoPoaRecord row) {
        insertRecord(caller, instance, row);
    }

    /**
     * Returns the ids that were deleted, or null when nothing was pruned.
     */
    public static Long[] trimRecords(RequestTarget caller, DbTable instance) {
        return pruneRecords(caller, instance);
    }

    @Override
    public String getTableName() {
        return "pcopoa";
    }

    @Override
    public String[] getColumnNames() {
        return new String[] { BaseColumns._ID, "uid", "state", "subState", "detail", "time" };
    }

    /**
     * Looking up a column through clearField resets that field on this record and returns a new
     * binding, or null for an unknown name.
     */
    @Override
    public ColumnBinding findColumn(String name) {
        return clearField(this, name);
    }

    @Override
    public void reportError(Throwable error) {
    }

    @Override
    public String toString() {
        return describe(this);
    }

    /**
     * name must be non-null, since equals is called on it.
     */
    private static ColumnBinding clearField(PcoPoaRecord item, String name) {
        ColumnBinding result = new ColumnBinding();

        if (name.equals(BaseColumns._ID)) {
            item.rowId = null;
        } else if (name.equals("uid")) {
            item.uid = null;
        } else if (name.equals("state")) {
            item.state = null;
        } else if (name.equals("subState")) {
            item.subState = null;
        } else if (name.equals("detail")) {
            item.detail = null;
        } else if (name.equals("time")) {
            item.time = null;
        } else {
            // unrecognized column name
            result = null;
        }

        return result;
    }

    /**
     * Joins state, subState and detail with slashes, skipping null parts. The detail and its slash
     * appear only when subState is set, so state POA with subState null prints POA/, POA/new with
     * no detail prints POA/new/, and an all-null record prints a single slash. A null record gives
     * null.
     */
    static String describe(PcoPoaRecord status) {
        String result = null;

        if (status != null) {
            StringBuilder data = new StringBuilder();

            if (status.state != null) {
                data.append(status.state);
            }

            data.append('/');

            if (status.subState != null) {
                data.append(status.subState);
                data.append('/');

                if (status.detail != null) {
                    data.append(status.detail);
                }
            }

            result = data.toString();
        }

        return result;
    }

    /**
     * Writes one line: rowId, three spaces for an own or unknown uid or (i) for another uid, the
     * time in brackets when set, the describe text, and for another uid the word from followed
     * directly by the uid. With rowId 5, own uid, no time and POA/new/activating, the line is 5,
     * four spaces, then POA/new/activating. row must be non-null.
     */
    static void dump(PcoPoaRecord row, PrintWriter writer) {
        StringBuilder data;

        data = new StringBuilder();
        data.append(row.rowId);

        if (row.uid == null || row.uid == Process.myUid()) {
            data.append("   ");
        } else {
            // entry from another uid
            data.append("(i)");
        }

        if (row.time != null) {
            data.append(" [");
            data.append(row.time.toString());
            data.append(']');
        }

        data.append(' ');
        data.append(row);

        if (row.uid != null && row.uid.intValue() != Process.myUid()) {
            // entry from another uid
            data.append(" from");
            data.append(row.uid);
        }

        // finish line
        writer.println(data.toString());
    }

    /**
     * time is read as epoch milliseconds and left null when absent; rowId is not taken from the
     * values.
     */
    static PcoPoaRecord fromValues(ContentValues values) {
        PcoPoaRecord result = new PcoPoaRecord();

        result.uid = values.getAsLong("uid");
        result.state = values.getAsString("state");
        result.subState = values.getAsString("subState");
        result.detail = values.getAsString("detail");

        Long time;

        time = values.getAsLong("time");

        if (time != null) {
            result.time = new Date(time);
        }

        return result;
    }

    /**
     * True only when all three strings are equal, two nulls counting as equal; comparing item1
     * with each of the others suffices because equality is transitive.
     */
    static boolean equalsAll(String item0, String item1, String item2) {
        return TextUtils.equals(item0, item1) && TextUtils.equals(item1, item2);
    }

    /**
     * Returns null when the caller has no owner; rows come back ordered by _ID descending.
     */
    private static LinkedList queryRecords(RequestTarget caller, DbTable instance, boolean limit) {
        LinkedList rows = null;
        TelecommClient client;

        client = (TelecommClient) caller.getOwner();

        if (client != null) {
            // read out records, newest first
            rows = instance.queryCursor(client.getProvider(), instance.resolveTableName(), null, null, null,
                                        limit? null: BaseColumns._ID + " IS NOT NULL", null, BaseColumns._ID + " DESC");

            // Removing from the tail of a descending list keeps only the row with the highest _ID.
            if (limit && rows != null) {
                while (rows.size() > 1) {
                    // discard older items
                    rows.removeLast();
                }
            }
        }

        return rows;
    }

    /**
     * The caller's owner must be a non-null TelecommClient here.
     */
    private static void insertRecord(RequestTarget caller, DbTable instance, PcoPoaRecord row) {
        // convert instance to Android container (drop invalid ID)
        ContentValues data = instance.buildContentValues(null, row, null);
        // Removing _ID lets the database assign the row id, whatever rowId the record held.
        data.remove(BaseColumns._ID);

        TelecommClient client;

        client = (TelecommClient) caller.getOwner();
        client.getProvider().insert3(instance.resolveTableName(), data);
    }

    /**
     * With more than 2 * 15 rows, up to the excess over thirty ids are chosen for deletion in
     * three phases and removed with one IN query.
     */
    private static Long[] pruneRecords(RequestTarget caller, DbTable instance) {
        Long[] result = null;
        LinkedList rows;

        rows = queryRecords(caller, instance, false);

        // rebuild if more than threshold
        if (rows != null && rows.size() > 2 * 15) {
            // Sized to the excess; index counts ids collected so far and never passes length. For
            // 32 rows that all have a time, length is 2, phase one stops at row 0 leaving position
            // 1, phase two finds nothing, and phase three collects rows 31 and 30, the two with
            // the lowest ids.
            Long[] backup = new Long[rows.size() - 2 * 15];
            int index = 0;
            int length = backup.length;

            Integer upper = null;
            Integer lower = null;
            int position = 0;

            // Phase one walks newest first until the first timed row: the first untimed row met is
            // spared, and later untimed rows before any timed one are collected. The loop's
            // ++position runs once after upper is set, so position ends just past the first timed
            // row, or at the list size if no row has a time.
            for (; position < rows.size() && upper == null; ++position) {
                if (((PcoPoaRecord) rows.get(position)).time == null) {
                    if (lower == null) {
                        // mark first untimed item
                        lower = position;
                    } else if (index < length) {
                        // shift-in row
                        backup[index] = ((PcoPoaRecord) rows.get(position)).rowId;
                        // A null rowId leaves index in place, so the next id overwrites that slot
                        // and every slot below index holds a non-null id.
                        if (backup[index] != null) ++index;
                    }
                } else {
                    // mark first timed item
                    upper = position;
                }
            }

            int end;

            // Phase two collects untimed rows from the oldest end back toward position, so the
            // oldest untimed rows go first.
            end = rows.size();

            // add further untimed rows, scanning from the end
            for (int i = end; index < length && position < i; ) {
                --i;

                if (((PcoPoaRecord) rows.get(i)).time == null) {
                    // shift-in row
                    backup[index] = ((PcoPoaRecord) rows.get(i)).rowId;
                    if (backup[index] != null) ++index;
                }
            }

            // Phase three rescans the same range for timed rows, again oldest first, until the
            // excess is met; rows up to the first timed one are never reached here, so no id is
            // collected twice.
            end = rows.size();

            // then add timed rows, scanning from the end
            for (int i = end; index < length && position < i; ) {
                --i;

                if (((PcoPoaRecord) rows.get(i)).time != null) {
                    // shift-in row
                    backup[index] = ((PcoPoaRecord) rows.get(i)).rowId;
                    if (backup[index] != null) ++index;
                }
            }

            // result holds only the ids actually collected, which may be fewer than the excess.
            if (index > 0) {
                // copy collected ids
                result = new Long[index];
                System.arraycopy(backup, 0, result, 0, index);

                String[] selectionArgs;

                selectionArgs = new String[index];

                StringBuilder selection;

                selection = new StringBuilder();
                selection.append(BaseColumns._ID);
                selection.append(" IN ");
                index = 0;

                for (int i = 0; i < result.length; ++i) {
                    if (result[i] != null) {
                        // One placeholder per id, so two ids give _ID IN (?,?), with the ids
                        // passed as string arguments.
                        selection.append(index == 0? "(?": ",?");
                        selectionArgs[index++] = Long.toString(result[i]);
                    }
                }

                selection.append(')');

                if (index > 0) {
                    int deleted;

                    TelecommClient client;

                    client = (TelecommClient) caller.getOwner();

                    deleted = client.getProvider().delete3(instance.resolveTableName(), selection.toString(), selectionArgs);

                    // Only in strict mode is the selection and delete count logged at debug level
                    // under the caller's description.
                    if (RequestTarget.isStrict()) {
                        selection.append(" number removed: ");
                        selection.append(deleted);
                        Log.d(caller.describe(), selection.toString());
                    }
                }
            }
        }

        return result;
    }
}
