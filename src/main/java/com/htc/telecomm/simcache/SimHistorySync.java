/*
 * Records SIM history by reconciling queued SIM events with stored SimSecurityEntry rows. An
 * EntryBatch adds its entries to the shared pending list, and the first batch onto an empty list
 * sends one SimHistoryRequest. When that request is post-processed, applyMonitor loads the stored
 * rows into records once. It then matches each pending CacheEntry against those records by type
 * and subId and collects ContentValues rows tagged by keyType. Finally it writes all of them in
 * one bulkInsert3 call. handleRequest does nothing, so all work happens in postProcess.
 */
package com.htc.telecomm.simcache;

import android.content.ContentValues;
import android.text.TextUtils;
import android.util.Log;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.DbTable;
import com.htc.apputil2.KeyStoreCrypto;
import com.htc.apputil2.ProviderSession;
import com.htc.apputil2.ServiceLink;
import com.htc.apputil2.cmd.RequestInfo;
import com.htc.apputil2.cmd.ServiceBase;
import com.htc.telecomm.pco.SimSecurityEntry;
import com.htc.telecomm.pco2.TelecommClient;

import java.util.Date;
import java.util.LinkedList;

/**
 * Keeps the stored SIM history records in sync with the pending SIM entries.
 */

public class SimHistorySync extends ServiceBase {
    /**
     * Request types offered when the service is not sticky; postProcess dispatches on exactly
     * these two.
     */
    private static Class[] requestClasses = new Class[] {
            EntryBatch.class,
            SimHistoryRequest.class,
    };
    /**
     * CacheEntry objects queued by EntryBatch requests, drained and set to null by applyMonitor.
     */
    private LinkedList pending;
    private DbTable database;
    /**
     * recordIds of duplicate stored rows found by loadRecords, in query order; the oldest ones are
     * removed first when trimming.
     */
    private LinkedList removedKeys;
    /**
     * In-memory copy of stored rows with at most one per (type, subId) pair; it is null until
     * loaded, and it is reset after new rows are written.
     */
    private LinkedList records;

    @Override
    public String describe() {
        return "TcScSimHis";
    }

    @Override
    public Class[] getOptionalClasses(boolean sticky) {
        // A sticky registration gets no optional request classes.
        return sticky ? null : requestClasses;
    }

    @Override
    public ServiceLink createScheduler() {
        TelecommClient client = (TelecommClient) getOwner();
        // Requests run on the owner's alternate dispatcher, or on no scheduler when there is no
        // owner.
        return client != null ? client.getAlternateDispatcher() : null;
    }

    @Override
    public boolean handleRequest(ApiCall request, RequestInfo info) {
        return true;
    }

    @Override
    public boolean postProcess(ApiCall request, RequestInfo info) {
        long stamp = 0;

        if (request instanceof EntryBatch) {
            stamp = enqueue(request, info);
        } else if (request instanceof SimHistoryRequest) {
            stamp = applyMonitor(request, info);
        }

        if (stamp > 0) {
            info.logBuffer.append(" takes ");
            info.logBuffer.append(stamp);
            info.logBuffer.append("ms");
        }

        // Returns false for every request; the elapsed time only goes into the log text.
        return false;
    }

    private long enqueue(ApiCall input, RequestInfo info)
    {
        EntryBatch batch = (EntryBatch)input;

        // Empty or null batches queue nothing but still log the pending state below.
        if (batch.entries != null && batch.entries.size() > 0) {
            if (pending == null) {
                pending = new LinkedList();
            }

            // A request is sent only when the list was empty, so batches arriving before it runs
            // share one pass; clearing pending in applyMonitor re-arms this.
            if (pending.size() <= 0) {
                sendRequest(new SimHistoryRequest(input.getName()), null);
            }

            pending.addAll(batch.entries);
        }

        if (pending != null) {
            info.logBuffer.append(" pending*");
            info.logBuffer.append(pending.size());
        } else {
            info.logBuffer.append(" no pending");
        }

        // The condition is constant, so enqueue always returns 0 and batches never log a duration.
        return 0 == 0 ? 0 : getElapsed() - 0;
    }

    private DbTable newTask() {
        if (database == null) {
            // Created lazily on first use and then reused for queries, value building and the
            // table name.
            database = new DbTable(SimSecurityEntry.class, describe());
        }

        return database;
    }

    private void loadRecords(ProviderSession provider, KeyStoreCrypto key, RequestInfo info) {
        // Loads only once; later passes reuse records, including the fields that applyStart and
        // closeRecord edited in memory.
        if (records == null) {
            LinkedList list = null;
            try {
                list = newTask().queryCursor(provider, newTask().resolveTableName(), key, null, null, null, null, null);
            } catch (Throwable e) {
                // A failed query is reported through info.error, and the pass continues with no
                // stored records.
                info.error = e;
            }

            if (list == null) {
                list = new LinkedList();
            }

            removedKeys = new LinkedList();
            records = new LinkedList();

            // Walks from the end, so the last row per pair is kept and earlier ones become
            // duplicates. For example, [A(t1), B(t1), C(t2)] gives records [B, C] and removedKeys
            // [A.recordId], because addFirst preserves the original order.
            while (list.size() > 0) {
                SimSecurityEntry elem = (SimSecurityEntry) list.removeLast();

                for (int i = 0; elem != null && i < records.size(); i++) {
                    SimSecurityEntry cur = (SimSecurityEntry) records.get(i);

                    if (cur != null && sameNumber(cur.type, elem.type)
                            && sameNumber(cur.subId, elem.subId)) {
                        removedKeys.addFirst(elem.recordId);
                        elem = null;
                    }
                }

                if (elem != null) {
                    records.addFirst(elem);
                }
            }

            info.logBuffer.append(" load ");
            info.logBuffer.append(records.size());
            info.logBuffer.append(" records");
        }
    }

    /**
     * Builds only the endTimeStamp column; if building throws, no row is queued and the in-memory
     * change is not written.
     */
    private void addEndValues(SimSecurityEntry elem, KeyStoreCrypto key, LinkedList tasks) {
        ContentValues values = null;
        try {
            values = newTask().buildContentValues(key, elem, new String[] {
                    "endTimeStamp",
            });
        } catch (Throwable e) {
        }

        if (values != null) {
            // keyType 17179869184L marks a row aimed at an existing record, named by recordId in
            // keyField; new rows use 8589934592L and removals use 25769803776L.
            values.put("keyType", Long.valueOf(17179869184L));
            values.put("keyField", elem.recordId);

            tasks.add(values);
        }
    }

    /**
     * Builds a brand-new row for type, subId and imsi; returns null if building fails, and
     * applyMonitor then skips the row.
     */
    private ContentValues buildValues(long delay, Long type, Long subId, KeyStoreCrypto key, String imsi) {
        SimSecurityEntry entry = new SimSecurityEntry();
        entry.type = type;
        entry.subId = subId;
        entry.content = imsi;

        // A positive delay back-dates the timestamp through timeAgo; zero or less uses the current
        // time.
        if (delay > 0) {
            entry.timeStamp = timeAgo(getElapsed() - delay);
        } else {
            entry.timeStamp = new Date();
        }

        ContentValues values = null;
        try {
            values = newTask().buildContentValues(key, entry, new String[] {
                    "type",
                    "subId",
                    "content",
                    "timeStamp",
            });
        } catch (Throwable e) {
        }

        return values;
    }

    /**
     * Looks at the first record matching type and subId, then decides the case. A blank record is
     * filled in, a record with the same imsi is reopened if it was closed, and a record with a
     * different imsi is retired. Returns true when there is no match or the old record was
     * retired, meaning a new row is needed.
     */
    private boolean applyStart(long delay, long type, Long subId, KeyStoreCrypto key, String imsi, LinkedList tasks, StringBuilder builder) {
        // Boxes the type so sameNumber compares two Long values.
        Long device = (Long) type;

        boolean append = true;
        for (int i = 0; i < records.size(); i++) {
            SimSecurityEntry elem = (SimSecurityEntry) records.get(i);

            if (elem == null || !sameNumber(elem.type, device) || !sameNumber(elem.subId, subId)) {
                continue;
            }

            if (TextUtils.isEmpty(elem.content)) {
                // we have an empty record, fill it in
                elem.content = imsi;
                append = false;

                if (delay > 0) {
                    elem.timeStamp = timeAgo(getElapsed() - delay);
                } else {
                    elem.timeStamp = new Date();
                }

                ContentValues newVal = null;
                try {
                    newVal = newTask().buildContentValues(key, elem, new String[] {
                            "content",
                            "timeStamp",
                    });
                } catch (Throwable e) {
                }

                if (newVal != null) {
                    // Same existing-record tag as in addEndValues, but this row carries content
                    // and timeStamp.
                    newVal.put("keyType", Long.valueOf(17179869184L));
                    newVal.put("keyField", elem.recordId);
                    tasks.add(newVal);
                }
            } else if (TextUtils.equals(elem.content, imsi)) {
                // nothing changed, this maybe a false alarm
                append = false;

                // previous record was closed
                if (elem.endTimeStamp != null) {
                    builder.append(" reactive-old");
                    elem.endTimeStamp = null;

                    // revert the changes in database
                    addEndValues(elem, key, tasks);
                }
            } else {
                builder.append(" retire-old");
                // Closes the old record; applyStart then returns true, so the caller adds a row
                // for the new imsi.
                retireRecord(elem, key, delay, tasks);
            }

            // Ends the loop after the first match, since loadRecords keeps one record per pair.
            i = records.size();
        }

        if (append) builder.append(" add-new ");

        return append;
    }

    /**
     * Sets the end time in memory and queues the matching endTimeStamp row.
     */
    private void retireRecord(SimSecurityEntry record, KeyStoreCrypto key, long delay, LinkedList tasks) {
        if (delay > 0) {
            record.endTimeStamp = timeAgo(getElapsed() - delay);
        } else {
            record.endTimeStamp = new Date();
        }

        addEndValues(record, key, tasks);
    }

    /**
     * Retires the first record matching types and subId. Returns true only if that record had
     * content, so a missing or blank record yields false.
     */
    private boolean closeRecord(long delay, long types, Long subId, KeyStoreCrypto key, LinkedList tasks) {
        Long device = (Long) types;
        boolean removed = false;

        for (int i = 0; records.size() > i; i++) {
            SimSecurityEntry elem = (SimSecurityEntry) records.get(i);

            if (elem == null || !sameNumber(elem.type, device) || !sameNumber(elem.subId, subId)) {
                continue;
            }

            retireRecord(elem, key, delay, tasks);

            removed = !TextUtils.isEmpty(elem.content);
            i = records.size();
        }

        return removed;
    }

    private long applyMonitor(ApiCall input, RequestInfo info)
    {
        // Start of the timing; it is set to 0 when nothing is pending, so no duration is reported.
        long stamp = getElapsed();
        boolean updated = false;

        if (pending != null && pending.size() > 0) {
            TelecommClient client = (TelecommClient) getOwner();
            KeyStoreCrypto key = client.getKey(true);
            ProviderSession provider = client.getProvider();

            loadRecords(provider, key, info);
            LinkedList tasks = new LinkedList();

            for (CacheEntry item : (LinkedList<CacheEntry>)pending) {
                // Entries without a present key are skipped without writing anything.
                if (item == null || item.key == null || !item.key.isPresent()) {
                    continue;
                }

                boolean append;
                StringBuilder desc = new StringBuilder();
                describeTo(desc, input);
                desc.append(' ');

                long qtype = item.key.getFlagBits();
                // 8589934592L and 17179869184L with an imsi go to applyStart, and without an imsi
                // they close the record. 25769803776L closes the record and asks for a new row if
                // the closed one had content. Any other flag is ignored.
                if (qtype != 8589934592L && qtype != 17179869184L) {
                    if (qtype == 25769803776L) {
                        // a closed record is replaced by a new one
                        append = closeRecord(
                                item.timestamp, item.key.getPayload(),
                                item.subId, key, tasks);

                        if (append) {
                            desc.append("-(+)");
                            appendNumber(desc, Long.valueOf(item.key.getPayload()));

                            if (item.subId != null) {
                                desc.append("(subId ");
                                appendNumber(desc, item.subId);
                                desc.append(')');
                            }

                            if (!append) {
                                desc.append("<-skip");
                            }
                        }
                    } else {
                        append = false;
                    }
                } else if (item.imsi != null) {
                    append = applyStart(
                            item.timestamp, item.key.getPayload(),
                            item.subId, key, item.imsi, tasks, desc);

                    if (append) {
                        desc.append('+');
                        appendNumber(desc, Long.valueOf(item.key.getPayload()));

                        if (item.subId != null) {
                            desc.append("(subId ");
                            appendNumber(desc, item.subId);
                            desc.append(')');
                        }

                        if (!append) {
                            desc.append("<-skip");
                        }
                    }
                } else {
                    boolean dirty = closeRecord(
                            item.timestamp, item.key.getPayload(),
                            item.subId, key, tasks);

                    if (dirty) {
                        desc.append('-');
                        appendNumber(desc, Long.valueOf(item.key.getPayload()));

                        if (item.subId != null) {
                            desc.append("(subId ");
                            appendNumber(desc, item.subId);
                            desc.append(')');
                        }

                        if (!dirty) {
                            desc.append("<-skip");
                        }
                    }

                    append = false;
                }

                // New rows carry keyType 8589934592L and no keyField; updated is set only when a
                // row was actually built.
                if (append) {
                    ContentValues newVal = buildValues(
                            item.timestamp, Long.valueOf(item.key.getPayload()),
                            item.subId, key, item.imsi);

                    if (newVal != null) {
                        newVal.put("keyType", Long.valueOf(8589934592L));
                        tasks.add(newVal);

                        updated = true;
                    }
                }

                if (isDebug()) {
                    Log.d(describe(), desc.toString());
                }
            }

            // Cleared before writing, so if the bulk insert fails these entries are not retried.
            pending = null;

            int count = 0;
            if (records != null) {
                count += records.size();
            }

            // keep at most 30 entries, dropping the oldest duplicates first
            if (removedKeys != null) {
                // For example, 28 records and 5 removed keys gives 30 - 28 = 2, so the 3 oldest
                // keys get removal rows and 2 stay queued.
                while (30 - count < removedKeys.size()) {
                    Long item = (Long) removedKeys.removeFirst();
                    ContentValues values = new ContentValues();
                    values.put("keyType", Long.valueOf(25769803776L));
                    values.put("keyField", item);
                    tasks.add(values);
                }
            }

            if (tasks.size() > 0) {
                // Copies the queue into an array, keeping order, for the bulk call.
                ContentValues[] rows = new ContentValues[tasks.size()];

                for (int i = 0; i < tasks.size(); i++) {
                    rows[i] = (ContentValues) tasks.get(i);
                }

                try {
                    provider.bulkInsert3(newTask().resolveTableName(), rows);
                } catch (Throwable e) {
                    // A write failure is reported through info.error rather than thrown.
                    info.error = e;
                }
            }

            if (updated) {
                // New rows get their recordIds only from the database, so the next pass reloads;
                // edits without new rows keep the in-memory records.
                records = null;
            }
        } else {
            stamp = 0;
        }

        // Returns the milliseconds spent, or 0 when nothing was pending.
        return stamp == 0 ? 0 : getElapsed() - stamp;
    }
}
