/*
 * Serves the "ota" table through the PermissionProvider hooks. Unfiltered queries return one
 * cached newest row, filtered queries go straight to the database, and inserts, updates and
 * deletes write the table and clear that cache. resetWithIds drops and recreates the table when
 * two ids map to different known versions, and dumpAllowed prints every row. All table work runs
 * between an enter or begin call and its leave, under the shared lock that invoke creates on INIT,
 * so INIT must come before any other call that locks.
 */
package com.htc.telecomm.pco;

import android.content.ContentValues;
import android.database.MatrixCursor;

import com.htc.apputil2.DbTable;
import com.htc.apputil2.Operation;
import com.htc.apputil2.ProviderHost;
import com.htc.apputil2.cmd.CallRequest;
import com.htc.apputil2.cmd.PermissionProvider;
import com.htc.telecomm.HtcDefinition;

import java.io.PrintWriter;
import java.util.LinkedList;

class OtaProvider extends PermissionProvider
{
    /**
     * Returns one of two HtcDefinition arrays, the secondary one when verifyAll is true.
     */
    @Override
    public long[] getCallerIds(boolean verifyAll)
    {
        return verifyAll ? HtcDefinition.SECONDARY_RETRY_DELAYS : HtcDefinition.PRIMARY_RETRY_DELAYS;
    }

    @Override
    public String getExpectedPackage()
    {
        return "com.htc.telecomm.global";
    }

    @Override
    public String getBasePath()
    {
        return "ota";
    }

    /**
     * Reads every row under the lock, then prints a header with the table name and row count,
     * followed by each entry. Failures are swallowed: a failed query prints nothing, a failed name
     * lookup passes a null name, and a failing entry is skipped. The result is true in every case.
     */
    @Override
    public boolean dumpAllowed(PrintWriter out)
    {
        ProviderHost host = getHost();
        DbTable dbTable = getTable();
        Object access = host.enter(true);
        LinkedList <OtaEntry> entries = null;
        synchronized (lock)
        {
            try
            {
                entries = dbTable.queryDatabase(host.getReadableDb(), false, null, null, null, null, null, null, null);
            }
            catch (Throwable e)
            {
            }
        }
        host.leave(access);
        if (entries != null && entries.size() > 0)
        {
            String tableName = null;
            try
            {
                tableName = dbTable.resolveTableName();
            }
            catch (Throwable e)
            {
            }
            dumpHeader(out, tableName, Long.valueOf(entries.size()), null);
            for (OtaEntry entry : entries)
            {
                try
                {
                    if (entry != null) OtaEntry.dumpEntry(entry, out);
                }
                catch (Throwable e)
                {
                }
            }
        }
        return true;
    }

    /**
     * The cast goes to the erased type parameter, so any Throwable, checked ones included, escapes
     * without a throws clause. The declared RuntimeException return lets callers write throw
     * rethrow(e), so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T)thrown;
    }

    @Override
    public Object invoke(Operation op, Object... args)
    {
        switch (op)
        {
            case INIT:
                // A fresh lock is made on each INIT, and every synchronized block here uses it.
                // Synchronizing before INIT would throw NullPointerException on the null lock.
                lock = new Object();
                break;
        }
        return super.invoke(op, args);
    }

    /**
     * Maps both ids to their highest known versions and does nothing when sameLongValue reports
     * them equal or when there is no table. Otherwise it drops the table if the new id has a
     * version, then creates it if the old id has one, and rethrows the first error unchecked after
     * leave. With versions {1, 3, 5}, newId 4 and oldId 2 give 3 and 1, so the table is dropped
     * and recreated. newId 0 and oldId 2 give null and 1, so the table is only created.
     */
    @Override
    public boolean resetWithIds(CallRequest request, Integer newId, Integer oldId)
    {
        try
        {
            Integer version = findVersion(newId);
            Integer rollback = findVersion(oldId);
            if (!sameLongValue(version, rollback))
            {
                DbTable dbTable = getTable();
                if (dbTable != null)
                {
                    Object access = request.begin(true);
                    synchronized (lock)
                    {
                        if (version != null)
                        {
                            request.error = dbTable.dropTable(getHost().getWritableDb());
                        }
                        // Creation is attempted only after a drop that returned no error.
                        if (rollback != null && request.error == null)
                        {
                            request.error = dbTable.createTable(getHost().getWritableDb());
                        }
                    }
                    request.leave(access);
                    if (request.error != null)
                    {
                        throw request.error;
                    }
                }
            }
            return true;
        }
        catch (Throwable e)
        {
            throw rethrow(e);
        }
    }

    // Highest known version that is not above the given one, or null.
    private Integer findVersion(Integer id)
    {
        Integer version = null;
        if (id != null)
        {
            int i;
            // Needs OtaEntry.VERSIONS in ascending order. With {1, 3, 5}, id 4 stops at i = 2 and
            // gives 3, id 0 gives null, and id 9 gives 5.
            for (i = 0; i < OtaEntry.VERSIONS.length; ++i)
            {
                if (OtaEntry.VERSIONS[i] > id) break;
            }
            // An empty VERSIONS array also ends here with i = 0 and a null result.
            if (i > 0)
            {
                version = OtaEntry.VERSIONS[i - 1];
            }
        }
        return version;
    }

    /**
     * With no selection, fields and args are ignored. The result is a one-row cursor of _id, ind
     * and time (epoch milliseconds) for the newest row whose time is set, or a null cursor when
     * there is none. With a selection, a strict query runs on the ota table and failures go to
     * request.error. The result is always true.
     */
    @Override
    public boolean queryAllowed(CallRequest request, String[] fields, String select, String[] args, String sort)
    {
        if (select == null)
        {
            String otRange = "time" + " IS NOT NULL";
            // The sort only counts when the cache is reloaded, since a loaded entry is reused as
            // it stands.
            String otSort = sort == null ? "_id" + " DESC" : sort;
            OtaEntry entry = null;
            DbTable dbTable = getTable();
            if (dbTable != null)
            {
                boolean tracing = isLogEnabled();
                Object access = request.enter(true);
                synchronized (lock)
                {
                    boolean cached = loadLatestEntry(request, dbTable, otRange, null, otSort, "1");
                    if (!cached && tracing)
                    {
                        // "(c)" marks an answer served from the cache without a query.
                        request.trace.append("(c) ");
                    }
                    if (tracing)
                    {
                        request.trace.append(OtaEntry.describeInd(cachedEntry));
                        request.trace.append(' ');
                    }
                    entry = cachedEntry;
                }
                request.leave(access);
            }
            MatrixCursor cursor = null;
            if (entry != null)
            {
                cursor = new MatrixCursor(new String[] { "_id", "ind", "time" });
                String[] row = new String[3];
                row[0] = entry.id != null ? Long.toString(entry.id) : null;
                row[1] = entry.ind != null ? Long.toString(entry.ind) : null;
                if (entry.time != null)
                {
                    row[2] = Long.toString(entry.time.getTime());
                }
                cursor.addRow(row);
            }
            request.result = cursor;
        }
        else
        {
            Object access = request.enter(true);
            synchronized (lock)
            {
                try
                {
                    request.result = buildStrictQuery("ota", getComponentTag()).query(request.getReadableDb(), fields, select, args, null, null, sort, null);
                }
                catch (Throwable e)
                {
                    request.error = e;
                }
            }
            request.leave(access);
        }
        return true;
    }

    /**
     * Queries at most one row, and only while entryLoaded is false. It caches that row or null and
     * returns whether it queried. A failed query still marks the cache as loaded, so later calls
     * get null without retrying until a write clears entryLoaded. Callers hold the lock.
     */
    private boolean loadLatestEntry(CallRequest request, DbTable dbTable, String selection, String[] selectionArgs, String sort, String limit)
    {
        if (!entryLoaded)
        {
            LinkedList <OtaEntry> entries = null;
            try
            {
                entries = dbTable.queryDatabase(request.getReadableDb(), false, null, null, null, selection, selectionArgs, sort, limit);
            }
            catch (Throwable e)
            {
                request.error = e;
            }
            if (entries != null && entries.size() > 0)
            {
                cachedEntry = entries.getFirst();
            }
            else
            {
                cachedEntry = null;
            }
            entryLoaded = true;
            return true;
        }
        return false;
    }

    @Override
    public boolean insertAllowed(CallRequest request, ContentValues values)
    {
        DbTable dbTable = getTable();
        boolean tracing = isLogEnabled();
        Object access = request.begin(true);
        synchronized (lock)
        {
            // The table is created before each write, because resetWithIds may have dropped it.
            dbTable.createTable(request.getWritableDb());
            try
            {
                request.getWritableDb().insert(dbTable.resolveTableName(), null, values);
                request.result = request.uri;
            }
            catch (Throwable e)
            {
                request.error = e;
            }
            // Cleared even when the insert failed, so the next unfiltered query reads the table
            // again.
            entryLoaded = false;
        }
        request.leave(access);
        if (tracing)
        {
            OtaEntry entry = OtaEntry.fromValues(values);
            request.trace.append(OtaEntry.describeInd(entry));
        }
        return true;
    }

    /**
     * Null values turn the call into a delete with the same selection, and request.result holds
     * whatever update or delete returns. The trace is written after the lock is released.
     */
    @Override
    public boolean updateAllowed(CallRequest request, ContentValues values, String select, String[] args)
    {
        DbTable dbTable = getTable();
        boolean tracing = isLogEnabled();
        Object access = request.begin(true);
        synchronized (lock)
        {
            dbTable.createTable(request.getWritableDb());
            try
            {
                if (values != null)
                {
                    request.result = request.getWritableDb().update(dbTable.resolveTableName(), values, select, args);
                }
                else
                {
                    request.result = request.getWritableDb().delete(dbTable.resolveTableName(), select, args);
                }
            }
            catch (Throwable e)
            {
                request.error = e;
            }
            entryLoaded = false;
        }
        request.leave(access);
        if (tracing)
        {
            OtaEntry entry = OtaEntry.fromValues(values);
            request.trace.append(OtaEntry.describeInd(entry));
        }
        return true;
    }

    /**
     * Builds the DbTable once, from OtaEntry and the component tag, under the lock so that
     * concurrent first calls share one instance.
     */
    private DbTable getTable()
    {
        synchronized (lock)
        {
            if (table == null)
            {
                table = new DbTable(OtaEntry.class, getComponentTag());
            }
        }
        return table;
    }

    private Object lock;
    /**
     * True while cachedEntry reflects the table; each write sets it back to false.
     */
    private boolean entryLoaded;
    /**
     * The newest row with a time, or null; meaningful only while entryLoaded is true.
     */
    private OtaEntry cachedEntry;
    private DbTable table;
}
