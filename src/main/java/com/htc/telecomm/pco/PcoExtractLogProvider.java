/*
 * Content provider that shares PCO logs as zip files. An insert stores a random ticket for the
 * newest packet date, opens a share chooser for a content URI that carries the ticket in hex, and
 * queues an export task. Query and stream calls decode that ticket, find its row in a cached list
 * of log rows, and tie the row to the first caller id that opens it. Opening a stream makes a
 * pipe, gives the write end to an export task on a shared TaskRunner, and returns the read end.
 * The cached list, helper, runner and cached size are all guarded by lock, which the INIT
 * operation creates, so INIT must run before anything else.
 */
package com.htc.telecomm.pco;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.BaseColumns;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;

import com.htc.apputil2.DbTable;
import com.htc.apputil2.PackageChecker;
import com.htc.apputil2.Operation;
import com.htc.apputil2.ProviderHost;
import com.htc.apputil2.ReflectionUtil;
import com.htc.apputil2.ResultInfo;
import com.htc.apputil2.cmd.CallRequest;
import com.htc.apputil2.cmd.PermissionProvider;
import com.htc.apputil2.cmd.TaskRunner;
import com.htc.telecomm.HtcDefinition;

import java.io.PrintWriter;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;

class PcoExtractLogProvider extends PermissionProvider {
    /**
     * False makes the next loadLogList re-read the table; insertAllowed clears it after adding a
     * row so the new ticket can be found.
     */
    private boolean logsLoaded;
    private LinkedList logList;
    /**
     * Created lazily under lock and shared by the pre-zip tasks from insertAllowed and the
     * streaming tasks from streamAccessAllowed.
     */
    private volatile TaskRunner zipThread;
    /**
     * Counts tasks handed to zipThread; it is raised before offerItem and lowered again when the
     * runner rejects the task.
     */
    private volatile int pendingZipCount;
    Object lock;
    /**
     * Read by getLogSize, which trusts cachedSize only when this equals the requested log's date.
     */
    Date lastDate;
    Long cachedSize;
    private DbTable helper;
    /**
     * Stream types are matched exactly with TextUtils.equals, and any match is answered with
     * application/zip alone.
     */
    private static final String[] MIME_TYPES = new String[] {
        "*/*",
        "*/zip",
        "application/*",
        "application/zip",
    };
    /**
     * The two columns of the single-row cursor that queryAllowed returns.
     */
    private static final String[] NAME_SIZE_COLUMNS = new String[] {
        OpenableColumns.DISPLAY_NAME,
        OpenableColumns.SIZE,
    };
    /**
     * Columns written for a new log row; uid is left empty until findLogByTicket binds the row to
     * a caller.
     */
    private static final String[] INSERT_COLUMNS = new String[] {
        "ticketNo",
        "date",
        "time",
    };
    /**
     * The only column written when a log row is bound to its first caller id.
     */
    private static final String[] UID_COLUMNS = new String[] {
        "uid",
    };

    @Override
    public String getBasePath() {
        return "pcoExtractLog";
    }

    @Override
    public String getExpectedPackage() {
        return "com.htc.telecomm.global";
    }

    /**
     * Builds the DbTable once under lock, so concurrent callers share one instance.
     */
    private DbTable getHelper() {
        synchronized(lock) {
            if (helper == null) {
                helper = new DbTable(PcoExtractLog.class, getComponentTag());
            }
            return helper;
        }
    }

    /**
     * Returns the largest entry of PcoExtractLog.versions that is not above sz, assuming ascending
     * entries. The loop stops at the first entry greater than sz; with entries {1, 3}, sz 2 stops
     * at index 1 and returns 1, and sz 0 returns null.
     */
    private Integer sizeBucket(Integer sz) {
        Integer vers = null;
        if (sz != null) {
            int idx = 0;
            while (idx < PcoExtractLog.versions.length && PcoExtractLog.versions[idx] <= sz.intValue()) {
                ++idx;
            }
            if (idx > 0) {
                vers = Integer.valueOf(PcoExtractLog.versions[idx - 1]);
            }
        }
        return vers;
    }

    @Override
    public boolean resetWithIds(CallRequest call, Integer oldSize, Integer newSize) {
        Integer oldBucket = sizeBucket(oldSize);
        Integer newBucket = sizeBucket(newSize);
        if (!sameLongValue(oldBucket, newBucket)) {
            DbTable db = getHelper();
            if (db != null) {
                Object session = call.takeCached(true);
                synchronized(lock) {
                    if (oldBucket != null) {
                        call.error = db.dropTable(getHost().getWritableDb());
                    }
                    // Create only when there was no old table, or when dropping it succeeded.
                    if (newBucket != null && (oldBucket == null || call.error == null)) {
                        call.error = db.createTable(getHost().getWritableDb());
                    }
                }
                call.putCached(session);
                if (call.error != null) {
                    throw sneakyThrow(call.error);
                }
            }
        }
        return true;
    }

    @Override
    public boolean isAllowed(CallRequest call) {
        boolean allow = false;
        if (call.operation != null) {
            switch (call.operation) {
                case PROVIDER_INSERT:
                    allow = isRadioSigned(getContext());
                    break;
                case PROVIDER_QUERY:
                case PROVIDER_MIMETYPE:
                case PROVIDER_STREAM_MIMETYPE:
                case PROVIDER_STREAM_ACCESS:
                    allow = true;
                    break;
            }
        }
        return allow;
    }

    @Override
    public long[] getCallerIds(boolean first) {
        // The first call gets the primary retry delay array and later calls get the secondary one.
        return first ? HtcDefinition.PRIMARY_RETRY_DELAYS : HtcDefinition.SECONDARY_RETRY_DELAYS;
    }

    @Override
    public boolean allowGetType(CallRequest call) {
        // The type is fixed to zip whatever the URI is.
        call.result = "application/zip";
        return true;
    }

    @Override
    public boolean queryAllowed(CallRequest call, String[] proj, String sel, String[] sArgs, String sortOrder) {
        boolean allow = true;
        PcoExtractLog saved = findLogByTicket(call);
        if (saved != null) {
            Long size = getLogSize(saved);
            String timeStr = PcoExtractLog.formatTimestamp(saved.date);
            MatrixCursor cursor = new MatrixCursor(NAME_SIZE_COLUMNS);
            Object[] row = new Object[NAME_SIZE_COLUMNS.length];
            row[0] = "PCO_log_" + timeStr + ".zip";
            row[1] = size;
            cursor.addRow(row);
            call.result = cursor;
        } else {
            allow = false;
        }
        return allow;
    }

    @Override
    public boolean insertAllowed(CallRequest call, ContentValues vals) {
        boolean allow = false;
        LinkedList packets = null;
        try {
            // A failure is kept in call.error but does not stop the flow; with no packets the
            // method ends as allowed without sharing anything.
            packets = PcoPacket.queryAllPackets(this);
        } catch (Throwable err) {
            call.error = err;
        }

        Date lastPacketDate = null;
        // Packets come back in ascending _ID order, so the last one is the newest and its date
        // names the log.
        if (packets != null && packets.size() > 0) {
            PcoPacket lastPkt = (PcoPacket)(packets.getLast());
            lastPacketDate = (lastPkt != null) ? lastPkt.date : null;
        }
        if (lastPacketDate != null) {
            // 32 random bytes become a 64-character hex ticket in the share URI.
            byte[] ticket = new byte[32];
            (new SecureRandom()).nextBytes(ticket);

            ProviderHost host = getHost();
            DbTable table = getHelper();
            if (table != null) {
                Object session = call.takeCached(true);
                synchronized(lock) {
                    LinkedList fileList = loadLogList(host, table);
                    int size = (fileList != null) ? fileList.size() : 0;
                    if (size >= 3) {
                    }
                    PcoExtractLog log = new PcoExtractLog();
                    log.ticketNo = ticket;
                    log.date = lastPacketDate;
                    // Milliseconds since boot, not wall-clock time.
                    log.time = SystemClock.elapsedRealtime();
                    ContentValues dbValues = null;
                    try {
                        dbValues = table.buildContentValues(null, log, INSERT_COLUMNS);
                    } catch (Throwable err) {
                        // ignore
                    }
                    if (dbValues != null) {
                        // Ensures the table exists before the insert.
                        table.createTable(call.getWritableDb());
                        try {
                            call.getWritableDb().insert(table.resolveTableName(), null, dbValues);
                        } catch (Throwable err) {
                            // ignore
                        }
                        // Forces the next lookup to re-query so the new ticket is visible to
                        // findLogByTicket.
                        logsLoaded = false;
                    }
                }
                call.putCached(session);
            }
            boolean logGmail = false;
            Uri uri = buildLogUri(ticket);
            // Extra mail fields are added only when the package check for this package returns a
            // version.
            Integer gmailVers = getPackageVersion("com.google.android.gm");
            if (gmailVers != null) {
                logGmail = true;
            }
            Bundle sendBundle = null;
            if (logGmail) {
                sendBundle = new Bundle();
                sendBundle.putParcelable(Intent.EXTRA_STREAM, uri);
                sendBundle.putString(Intent.EXTRA_SUBJECT, "PCO log ".concat(PcoExtractLog.formatTimestamp(lastPacketDate)));
                // Each recipient value from vals is passed as a one-element string array, the form
                // these extras take.
                putExtraIfPresent(vals, Intent.EXTRA_EMAIL, sendBundle);
                putExtraIfPresent(vals, Intent.EXTRA_CC, sendBundle);
                putExtraIfPresent(vals, Intent.EXTRA_BCC, sendBundle);
            }

            Bundle replaceBundle = new Bundle();
            if (sendBundle != null) {
                // Replacement extras are keyed by package, so only that target receives the
                // subject and recipients.
                replaceBundle.putBundle("com.google.android.gm", sendBundle);
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setData(uri);
            shareIntent.setTypeAndNormalize("application/zip");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // The chooser title comes from the "setTitle" value and may be null.
            String title = vals.getAsString("setTitle");
            try {
                Intent chooser = Intent.createChooser(shareIntent, title);
                chooser.addCategory(Intent.CATEGORY_DEFAULT);
                // NEW_TASK is required because the chooser is started from the provider's context,
                // not from an activity.
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (!replaceBundle.isEmpty()) {
                    chooser.putExtra(Intent.EXTRA_REPLACEMENT_EXTRAS, replaceBundle);
                }
                getContext().startActivity(chooser);
                // The result is the caller's insert URI, not the ticket URI built above.
                call.result = call.uri;
                call.trace.append(title);
                allow = true;
            } catch (Throwable err) {
                call.error = err;
                Log.e(getComponentTag(), "fail to send log file " + err);
            }

            // A pre-zip task with no output descriptor is queued only after the chooser started.
            if (allow) {
                Object session = call.takeCached(true);
                synchronized(lock) {
                    if (zipThread == null) {
                        zipThread = new TaskRunner(5, null, null, null, getComponentTag());
                    }
                    PcoExportTask task = new PcoExportTask();
                    task.exporter = this;
                    task.lastDate = lastPacketDate;
                    ++pendingZipCount;
                    // A non-null return from offerItem means the runner refused the task, so the
                    // count is rolled back and the call is flagged.
                    if (zipThread.offerItem(task) != null) {
                        --pendingZipCount;
                        call.trace.append(" (no pre-zip)");
                        call.devMode = true;
                    }
                }
                call.putCached(session);
            }
        } else {
            // No packet date means nothing to share, yet the insert still reports success.
            allow = true;
        }
        return allow;
    }

    /**
     * Writes two lowercase hex digits per byte, high nibble first. For byte -1, the sign-extended
     * shift masked with 0x0f gives 15 for both nibbles, producing "ff".
     */
    private String toHex(byte[] numData) {
        StringBuilder hexSb = new StringBuilder();
        for (byte oneByte : numData) {
            char ch;
            int digit = (oneByte >> 4) & 0x0f;
            if (digit > 9) {
                ch = (char)(digit - 10 + 'a');
            } else {
                ch = (char)(digit + '0');
            }
            hexSb.append(ch);
            digit = oneByte & 0x0f;
            if (digit > 9) {
                ch = (char)(digit - 10 + 'a');
            } else {
                ch = (char)(digit + '0');
            }
            hexSb.append(ch);
        }
        return hexSb.toString();
    }

    /**
     * Turns two lowercase hex characters back into a byte. A character value of 0 counts as digit
     * 0, which pads an odd-length ticket. Example: '3' and 'c' give (3 << 4) | 12 = 0x3c.
     */
    private byte hexPair(char ch1, char ch2) {
        int dig1 = ch1 & 0x7f;
        int dig2 = ch2 & 0x7f;
        int val1 = 0;
        if (dig1 >= 'a') {
            val1 = dig1 + 10 - 'a';
        } else if (dig1 > 0) {
            val1 = dig1 - '0';
        }
        int val2 = 0;
        if (dig2 >= 'a') {
            val2 = dig2 + 10 - 'a';
        } else if (dig2 > 0) {
            val2 = dig2 - '0';
        }
        val1 = (val1 << 4) & 0x0f0;
        val1 |= val2;
        return (byte)val1;
    }

    /**
     * Builds the content URI handed to share targets, with the version query value and, when uid
     * is given, the ticket in hex.
     */
    private Uri buildLogUri(byte[] uid) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(ContentResolver.SCHEME_CONTENT).authority("com.htc.telecomm")
            .appendPath("pcoExtractLog").appendQueryParameter("version", "20151201");
        if (uid != null) {
            builder.appendQueryParameter("ticket", toHex(uid));
        }
        Uri uri = builder.build();
        return uri;
    }

    /**
     * Returns null when there is no ticket parameter or it is empty. Otherwise it decodes two
     * characters per byte.
     */
    private byte[] getQueryUid(Uri uri) {
        byte[] queryUid = null;
        if (uri != null) {
            String sUid = uri.getQueryParameter("ticket");
            if (!TextUtils.isEmpty(sUid)) {
                char ch1;
                char ch2;
                int uidLen = sUid.length();
                // Rounds up so an odd-length ticket keeps its last character; "abc" decodes to
                // 0xab, 0xc0.
                queryUid = new byte[(uidLen + 1) / 2];
                int sOff = 0;
                while (sOff < uidLen) {
                    ch1 = sUid.charAt(sOff);
                    ch2 = uidLen - sOff > 1 ? sUid.charAt(sOff + 1) : 0;
                    queryUid[sOff / 2] = hexPair(ch1, ch2);
                    sOff += 2;
                }
            }
        }
        return queryUid;
    }

    /**
     * call.count serves as the caller id, and without it no lookup happens. The first caller to
     * reach a row stores its id in uid, both on the row and in the table. Later calls with a
     * different id get null.
     */
    private PcoExtractLog findLogByTicket(CallRequest call) {
        byte[] asked = null;
        if (call.count != null) {
            asked = getQueryUid(call.uri);
        }
        PcoExtractLog reply = null;
        if (asked != null && asked.length > 0) {
            ProviderHost host = getHost();
            DbTable table = null;
            try {
                table = getHelper();
            } catch (Throwable err) {
                // ignore
            }
            if (table != null) {
                Object session = call.takeCached(true);
                synchronized(lock) {
                    LinkedList fileList = loadLogList(host, table);
                    if (fileList != null) {
                        // Linear scan that stops at the first row whose ticket bytes equal the
                        // asked bytes.
                        for (int ix = 0; reply == null && ix < fileList.size(); ix++) {
                            reply = (PcoExtractLog)fileList.get(ix);
                            if (reply != null && !Arrays.equals(asked, reply.ticketNo)) {
                                reply = null;
                            }
                        }
                    }
                    if (reply != null) {
                        if (reply.uid == null) {
                            ContentValues dbValues = null;
                            // The in-memory row is claimed before the write, so it stays claimed
                            // for this process even if the update fails.
                            reply.uid = call.count.longValue();
                            try {
                                dbValues = table.buildContentValues(null, reply, UID_COLUMNS);
                            } catch (Throwable err) {
                                // ignore
                            }
                            if (dbValues != null) {
                                table.createTable(call.getWritableDb());
                                try {
                                    call.getWritableDb().update(table.resolveTableName(), dbValues,
                                        BaseColumns._ID + " = ?", new String[] { reply.logId.toString() });
                                    call.trace.append(" [").append(reply.logId).append("]owner ").append(call.count);
                                } catch (Throwable err) {
                                    // ignore
                                }
                            }
                        } else if (reply.uid.longValue() != call.count.longValue()) {
                            call.trace.append(" reject - owned by ").append(call.count);
                            call.devMode = true;
                            reply = null;
                        }
                    }
                }
                call.putCached(session);
            }
        }
        return reply;
    }

    @Override
    public boolean streamTypeAllowed(CallRequest call, String mimeType) {
        boolean allow = true;
        for (String allowed : MIME_TYPES) {
            if (TextUtils.equals(allowed, mimeType)) {
                call.result = new String[] { "application/zip" };
                return allow;
            }
        }
        allow = false;
        return allow;
    }

    @Override
    public boolean streamAccessAllowed(CallRequest call, String mimeType, final Bundle opts) {
        boolean allow = false;

        PcoExtractLog log = findLogByTicket(call);
        if (log != null) {
            // Called first so that a cached size belonging to another log date throws before any
            // pipe is made.
            getLogSize(log);
            ParcelFileDescriptor[] pipe = null;
            Throwable err = null;
            int vers = Build.VERSION.SDK_INT;
            // The reflective calls try createReliablePipe first on API 19 and later, then fall
            // back to createPipe; err keeps the last failure.
            if (pipe == null && vers >= 19) {
                try {
                    pipe = (ParcelFileDescriptor[])ReflectionUtil.invokeExecutable(new ReflectionUtil(null, null)
                        .getExecutable("android.os.ParcelFileDescriptor", "createReliablePipe", new Class[0]), null);
                } catch (Throwable err1) {
                    err = err1;
                }
            }
            if (pipe == null && vers >= 9) {
                try {
                    pipe = (ParcelFileDescriptor[])ReflectionUtil.invokeExecutable(new ReflectionUtil(null, null)
                        .getExecutable("android.os.ParcelFileDescriptor", "createPipe", new Class[0]), null);
                } catch (Throwable err1) {
                    err = err1;
                }
            }

            if (pipe != null && pipe.length > 1) {
                // pipe[0] is the read end returned to the caller, and pipe[1] is the write end
                // filled by the export task.
                ParcelFileDescriptor fdRead = pipe[0];
                ParcelFileDescriptor fdOut = pipe[1];
                Object session = call.takeCached(true);
                synchronized(lock) {
                    if (zipThread == null) {
                        zipThread = new TaskRunner(5, null, null, null, getComponentTag());
                    }
                    PcoExportTask task = new PcoExportTask();
                    task.exporter = this;
                    task.lastDate = log.date;
                    task.outputFd = fdOut;
                    ++pendingZipCount;
                    // When the runner rejects the task, both pipe ends are closed at once and no
                    // descriptor is returned.
                    if (zipThread.offerItem(task) != null) {
                        --pendingZipCount;
                        call.trace.append(" (no zip+send)");
                        call.devMode = true;
                        try {
                            // busy case - release fd immediately and return
                            // wont end up supplying an adf
                            task.outputFd.close();
                            fdRead.close();
                        } catch (Throwable err1) {
                            call.error = err1;
                        }
                    } else {
                        if (call.error == null) {
                            // The runner is started only for an accepted task and only when the
                            // call has no earlier error.
                            zipThread.start();
                            try {
                                // Waits one second while holding lock so the task can begin before
                                // the size is read; an interrupt is rethrown unchecked.
                                Thread.sleep(1000);
                            } catch (InterruptedException interrupted) {
                                throw sneakyThrow(interrupted);
                            }
                            Long curSize = getLogSize(log);
                            // -1 is AssetFileDescriptor's unknown-length value and is used when no
                            // size is known.
                            long advertise = (curSize != null) ? curSize : -1;
                            call.trace.append(" (zip size ").append(curSize).append(')');
                            call.result = new AssetFileDescriptor(fdRead, 0, advertise);
                            call.error = err;
                            allow = true;
                        }
                    }
                }
                call.putCached(session);
            } else {
                call.error = err;
            }
        }
        return allow;
    }

    @Override
    public boolean dumpAllowed(PrintWriter writer) {
        ProviderHost host = getHost();
        DbTable table = getHelper();
        Object session = host.takeCached(true);
        LinkedList fileList = loadLogList(host, table);
        host.putCached(session);
        if (fileList != null && fileList.size() > 0) {
            String tablename = null;
            try {
                tablename = table.resolveTableName();
            } catch (Throwable err) {
                // ignore
            }
            dumpHeader(writer, tablename, Long.valueOf(fileList.size()), null);
            for (Object obj : fileList) {
                PcoExtractLog log = (PcoExtractLog)obj;
                if (log != null) {
                    try {
                        PcoExtractLog.writeLogLine(log, writer);
                    } catch (Throwable err) {
                        // ignore
                    }
                }
            }
        }
        return true;
    }

    @Override
    public Object invoke(Operation event, Object... args) {
        switch (event) {
            case INIT:
                // lock must exist before any other method runs, because every shared-state path
                // synchronizes on it.
                lock = new Object();
                break;
            default:
                break;
        }
        return super.invoke(event, args);
    }

    /**
     * Returns the checker's subCode as the version when a code is present and retryable is null or
     * true; otherwise returns null.
     */
    private Integer getPackageVersion(String pkgName) {
        Integer ver = null;
        PackageChecker pkgChk = new PackageChecker(getContext(), pkgName);
        ResultInfo info = pkgChk.checkPackage(false, null);
        if (info != null && info.code != null && (info.retryable == null || info.retryable.booleanValue())) {
            ver = info.subCode;
        }
        return ver;
    }

    /**
     * Copies a value from vals into the bundle as a one-element string array, and only when the
     * key is present.
     */
    private void putExtraIfPresent(ContentValues srcVals, String key, Bundle replaceBundle) {
        if (srcVals.containsKey(key)) {
            replaceBundle.putStringArray(key, new String[] { srcVals.getAsString(key) });
        }
    }

    /**
     * Queries the table at most once until logsLoaded is cleared. If the query fails, the flag
     * stays false, so the next call retries, and the previous list, possibly null, is returned.
     */
    private LinkedList loadLogList(ProviderHost host, DbTable table) {
        synchronized(lock) {
            if (!logsLoaded) {
                try {
                    logList = table.queryDatabase(host.getReadableDb(), false, null, null, null, null, null, null, null);
                    logsLoaded = true;
                } catch (Throwable err) {
                    // ignore
                }
            }
            return logList;
        }
    }

    /**
     * Prefers the row's own fileSize. Otherwise it uses cachedSize only when lastDate equals the
     * log's date, throws unchecked when the dates differ, and returns null when nothing is cached.
     */
    private Long getLogSize(PcoExtractLog log) {
        Long size = null;
        if (log != null) {
            size = log.fileSize;
            if (size == null) {
                synchronized(lock) {
                    if (cachedSize != null && lastDate != null) {
                        if (!lastDate.equals(log.date)) {
                            // cachedSize invalid
                            throw sneakyThrow(new Throwable("new log inserted"));
                        } else {
                            size = cachedSize;
                        }
                    }
                }
            }
        }
        return size;
    }

    // Rethrows a checked throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the throwable is thrown as-is. Callers write throw
        // sneakyThrow(...) so the compiler sees the path end.
        throw (T) thrown;
    }

}
