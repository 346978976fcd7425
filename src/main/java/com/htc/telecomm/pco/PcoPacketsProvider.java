/*
 * Serves the pcoPackets table as a provider whose isAllowed grants only PROVIDER_QUERY operations,
 * and only to radio-signed callers; any other or null operation yields false. One lock object,
 * created on the INIT operation, guards lazy creation of the shared DbTable helper and all
 * database work. Each request handler brackets its work between a begin or enter call and a leave
 * call on the request, stores the outcome in the request's result or error, and returns true to
 * consume it. resetWithIds maps the old and new ids to size thresholds and rebuilds the table only
 * when they differ.
 */
package com.htc.telecomm.pco;

import android.content.ContentValues;

import com.htc.apputil2.DbTable;
import com.htc.apputil2.Operation;
import com.htc.apputil2.ProviderHost;
import com.htc.apputil2.cmd.CallRequest;
import com.htc.apputil2.cmd.PermissionProvider;
import com.htc.telecomm.HtcDefinition;

import java.io.PrintWriter;
import java.util.LinkedList;

class PcoPacketsProvider extends PermissionProvider {
    /**
     * Created lazily by getHelper and shared by every handler; it is assigned only while holding
     * lock.
     */
    private DbTable helper;
    /**
     * Monitor for helper creation and all database access; it is set in invoke on INIT, so
     * handlers rely on INIT having run first.
     */
    private Object  lock;

    @Override
    public String getBasePath() {
        return "pcoPackets";
    }
    @Override
    public String getExpectedPackage() {
        return "com.htc.telecomm.global";
    }

    @Override
    public boolean isAllowed(CallRequest m1) {
        boolean result = false;

        if (m1.operation != null) {
            switch (m1.operation) {
            case PROVIDER_QUERY:
                // is reading a PCO record allowed?
                result = isRadioSigned(getContext());
                break;

            default:
                break;
            }
        }

        return result;
    }

    @Override
    public long[] getCallerIds(boolean isWriteRequest) {
        // Write requests get the secondary array and reads the primary one; the array is returned
        // directly.
        long[] result = isWriteRequest ? HtcDefinition.SECONDARY_RETRY_DELAYS : HtcDefinition.PRIMARY_RETRY_DELAYS;

        return result;
    }

    private DbTable getHelper() {
        // Checking and assigning under the lock means concurrent first calls build only one
        // DbTable.
        synchronized (this.lock) {
            if (this.helper == null) {
                this.helper = new DbTable(PcoPacket.class, getComponentTag());
            }
        }
        return this.helper;
    }

    /**
     * Maps a value to the largest SIZE_LIMITS entry not above it, relying on the array being
     * ascending. For entries such as 4, 8 and 16 and a limit of 10, the loop stops at index 2 and
     * 8 is returned; a limit below the first entry, or a null limit, gives null.
     */
    private Integer findThreshold(Integer limit) {
        if (limit != null) {
            // scan entries in ascending order
            int i = 0;
            while (i < PcoPacket.SIZE_LIMITS.length && PcoPacket.SIZE_LIMITS[i] <= limit) {
                ++i;
            }

            // return the largest entry not above limit
            if (i > 0) {
                return PcoPacket.SIZE_LIMITS[i - 1];
            }
        }

        // no matching entry
        return null;
    }

    @Override
    public boolean resetWithIds(CallRequest m1, Integer oldId, Integer newId) {
        Integer threshold;

        // Both ids are reduced to thresholds first, so ids falling in the same band leave the
        // table untouched.
        threshold = findThreshold(oldId);

        Integer mark;

        mark = findThreshold(newId);

        // reset database only if necessary
        if (!sameLongValue(threshold, mark)) {
            // clear out database on version change
            DbTable collector;

            collector = getHelper();

            // database handle is valid?
            if (collector != null) {
                Object old;

                // leave is called before any throw below, so whatever begin saved is restored even
                // when the drop or create fails.
                old = m1.begin(true);

                // do not interfere with normal operations
                synchronized (this.lock) {
                    Throwable dropped = null;

                    // release old storage
                    if (threshold != null) {
                        // A null old threshold means there is no table to release, so nothing is
                        // dropped; the drop result is kept apart because the create below
                        // overwrites m1.error.
                        m1.error = dropped = collector.dropTable(getHost().getWritableDb());
                    }

                    // A null new threshold leaves the table dropped without recreating it.
                    if (mark != null) {
                        // create new storage
                        m1.error = collector.createTable(getHost().getWritableDb());
                    }

                    // a failed drop is reported even when the create succeeds
                    if (dropped != null) {
                        m1.error = dropped;
                    }
                }

                m1.leave(old);

                // throw error if operation failed
                if (m1.error != null) {
                    // sneakyThrow always throws itself; the throw keyword here only satisfies the
                    // compiler's flow analysis.
                    throw PcoPacketsProvider.<RuntimeException>sneakyThrow(m1.error);
                }
            }
        }

        return true;
    }

    @Override
    public boolean queryAllowed(CallRequest m1, String[] columns, String filter, String[] arguments, String sortOrder) {
        Object old;

        // Query failures are stored on the request rather than thrown, so leave always runs and
        // the caller inspects m1.error.
        old = m1.enter(true);

        // do not interfere with normal operations
        synchronized (this.lock) {
            try {
                // pass selection on to database
                m1.result = buildStrictQuery("pcoPackets", getComponentTag()).query(m1.getReadableDb(), columns, filter, arguments, null, null, sortOrder, null);
            } catch (Throwable e) {
                m1.error = e;
            }
        }

        m1.leave(old);

        // consume request
        return true;
    }

    @Override
    public boolean insertAllowed(CallRequest m1, ContentValues values) {
        DbTable collector;

        // Every write re-runs createTable on the writable database under the lock, so a table
        // dropped by resetWithIds is rebuilt before use.
        collector = getHelper();

        Object old;

        old = m1.begin(true);

        // do not interfere with normal operations
        synchronized (this.lock) {
            // validate database
            collector.createTable(m1.getWritableDb());

            // On success the request's own uri becomes the result; any failure from insert lands
            // in m1.error instead.
            try {
                // insert value
                m1.getWritableDb().insert(collector.resolveTableName(), null, values);

                // successful
                m1.result = m1.uri;
            } catch (Throwable e) {
                m1.error = e;
            }
        }

        m1.leave(old);

        // consume request
        return true;
    }

    @Override
    public boolean updateAllowed(CallRequest m1, ContentValues values, String selection, String[] arguments) {
        DbTable collector;

        collector = getHelper();

        Object old;

        old = m1.begin(true);

        // do not interfere with normal operations
        synchronized (this.lock) {
            // validate database
            collector.createTable(m1.getWritableDb());

            try {
                // Null values turns the call into a delete with the same selection; either way the
                // number returned by the database call becomes the result.
                if (values != null) {
                    // update rows
                    m1.result = m1.getWritableDb().update(collector.resolveTableName(), values, selection, arguments);
                } else {
                    // delete rows
                    m1.result = m1.getWritableDb().delete(collector.resolveTableName(), selection, arguments);
                }
            } catch (Throwable e) {
                m1.error = e;
            }
        }

        m1.leave(old);

        // consume request
        return true;
    }

    @Override
    public boolean dumpAllowed(PrintWriter writer) {
        ProviderHost main;

        main = getHost();

        DbTable collector;

        collector = getHelper();

        boolean unlocked;

        unlocked = false;
        Object old;

        // takeCached and putCached bracket the read much as begin and leave do for requests;
        // putCached runs after the lock is released, whether or not the query failed.
        old = main.takeCached(true);

        // do not interfere with normal operations
        LinkedList<PcoPacket> rows;

        rows = null;

        synchronized (this.lock) {
            // validate database and read out all rows
            try {
                rows = collector.queryDatabase(main.getReadableDb(), unlocked, null, null, null, null, null, null, null);
            } catch (Throwable e) {
                // ignore errors
            }
        }

        main.putCached(old);

        // Nothing, not even a header, is printed when the table is empty or could not be read.
        if (rows != null && rows.size() > 0) {
            String name;

            name = null;

            try {
                // A failing name lookup still lets the rows print, with a null name passed to the
                // header.
                name = collector.resolveTableName();
            } catch (Throwable error) {
                // sick database
                name = null;
            }

            dumpHeader(writer, name, (long) rows.size(), null);

            // output all rows
            for (PcoPacket packet : rows) {
                // Null rows are skipped, and a row that fails to print is dropped without stopping
                // the rest.
                if (packet != null) {
                    try {
                        // print row
                        PcoPacket.dumpPacket(packet, writer);
                    } catch (Throwable error) {
                        // skip entry
                    }
                }
            }
        }

        // Returns true even when nothing was written.
        return true;
    }

    @Override
    public Object invoke(Operation op, Object... args) {
        switch (op) {
        case INIT:
            // create instance variables
            this.lock = new Object();

            break;

        default:
            break;
        }

        return super.invoke(op, args);
    }

    // rethrows a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked because of erasure, so any Throwable, checked or not, leaves
        // unchanged; the RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
