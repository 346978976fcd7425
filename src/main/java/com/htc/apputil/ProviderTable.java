/*
 * Maps content URIs of one provider authority onto a list of enum entries and runs query,
 * insert-or-update and delete for them. Entries returned by loadEntries(false) are stored in a
 * SQLite table with field, data and time columns; other entries are stored through
 * PrefsCursorStore. The constructor runs setup, which collects entries from the overridable
 * loadEntries, registers one UriMatcher path per named entry plus a list path, and creates the
 * MultiUserHelper used for change notification. Callers resolve a URI with findEntry or getType2,
 * then pass the entry to query, update2 or delete. Successful writes end in notifyChange, where
 * onEntryNotify can take over before the helper notifies.
 */
package com.htc.apputil;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.SystemClock;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import java.util.Date;

public class ProviderTable {

    /**
     * Log tag for every message; set to "StatInPrvdr" when the constructor gets an empty tag.
     */
    private String tag;
    /**
     * Package-visible context handed to PrefsCursorStore and to onEntryNotify.
     */
    Context context;
    /**
     * Provider authority, non-empty after setup; used for UriMatcher registration and for
     * notification URIs.
     */
    private String authority;

    /**
     * Table name, first URI path segment and MIME subtype; setup falls back to the authority when
     * none is given, so it is non-empty after construction.
     */
    private String table;
    /**
     * Database entries followed by extension entries; the index in this array is the UriMatcher
     * code, and the array stays null when both loads yield nothing.
     */
    private Enum[] entries;
    /**
     * Count of leading database entries in entries; hasEntry searches only this prefix, which is
     * what routes an entry to SQLite rather than PrefsCursorStore.
     */
    private int entryCount;
    /**
     * Null when no entry was registered, in which case matchUri reports no match for every URI.
     */
    private UriMatcher matcher;
    /**
     * Guards the lazy lookup of strictMethod in newQueryBuilder.
     */
    private Object lock;

    /**
     * Sends change notifications when onEntryNotify declines; null if its construction threw, and
     * then only the callback can notify.
     */
    private MultiUserHelper notifier;
    /**
     * Cached reflective handle for SQLiteQueryBuilder.setStrict, filled on first need.
     */
    private Object strictMethod;

    /**
     * Throws IllegalArgumentException for a null context or an empty authority; entry loading and
     * URI registration all happen in setup.
     */
    public ProviderTable(Context context, String authority, String table, String tag) {
        setup(context, authority, table, tag);
    }

    /**
     * get customized entry list.
     *
     * @param flagOfExtend
     * <p>
     * <li>false: entries stored in the database table.
     * <li>true: extra entries appended after the database entries.
     *
     * @return null or list of entries.
     */
    public Enum[] loadEntries(boolean flagOfExtend) { return null; }

    /**
     * callback when records of an entry have changed.
     *
     * @return true if this method takes charge of sending the change notification,
     * or false to let the default notifier send it.
     */
    public boolean onEntryNotify(Enum entry, Context context, Uri notifyUri)
            {return false;}

    /**
     * execute create-table command.
     */
    public Throwable createTable(SQLiteDatabase formalDB) { return execCreateTable(formalDB); }

    /**
     * provide table label in brackets for SQLite commands.
     */
    public final String getTableLabel() { return formatLabel(); }

    /**
     * find entry by given uri.
     */
    public Enum findEntry(Uri uri, String debugLabel, boolean showLog) {
        // Returns the entry for an item URI and null for the list URI or no match; debugLabel and
        // showLog only affect logging.
        return lookupEntry(uri, debugLabel, showLog);
    }

    /**
     * resolve content type for given uri.
     */
    public String getType2(Uri uri) {
        // Uses the table field, so when no table was given the MIME subtype is the authority.
        return resolveType(uri);
    }

    /**
     * execute default query for given entry and options.
     *
     * @param queryColumns acceptable values for {@link ContentProvider#query(Uri, String[], String, String[], String)}.
     * @param selectConditions acceptable values for {@link ContentProvider#query(Uri, String[], String, String[], String)}.
     * @param selectMatches acceptable values for {@link ContentProvider#query(Uri, String[], String, String[], String)}.
     */
    public Cursor query(SQLiteOpenHelper dbHelper, Enum entry, String[] queryColumns, String selectConditions, String[] selectMatches) {
        // queryMode true marks a caller-initiated query; doUpdate passes false for its internal
        // existence check, which changes the log prefix and suppresses the bad-parameter message.
        return doQuery(dbHelper, entry, queryColumns, selectConditions, selectMatches, true);
    }

    /**
     * execute default insert or update for given entry and values.
     *
     * @param values acceptable values for {@link ContentProvider#update(Uri, ContentValues, String, String[])}.
     * @param selectConditions acceptable values for {@link ContentProvider#update(Uri, ContentValues, String, String[])}.
     * @param selectMatches acceptable values for {@link ContentProvider#update(Uri, ContentValues, String, String[])}.
     * @param nonFormalDB true: missing time is filled by formatted date, false: by elapsed tick.
     * @param nonNotify true: no change notification is sent.
     * @return number of updated records
     */
    public int update2(SQLiteOpenHelper dbHelper, Enum entry, ContentValues values, String selectConditions, String[] selectMatches, boolean nonFormalDB, boolean nonNotify) {
        // The nonFormalDB flag lands in doUpdate's formalDB parameter: true fills a missing time
        // from DateFormatter, false stores the elapsed-realtime tick.
        return doUpdate(dbHelper, entry, values, selectConditions, selectMatches, nonFormalDB, nonNotify);
    }

    /**
     * execute default delete for given entry and conditions.
     *
     * @param selectConditions acceptable values for {@link ContentProvider#delete(Uri, String, String[])}.
     * @param selectMatches acceptable values for {@link ContentProvider#delete(Uri, String, String[])}.
     * @return number of deleted records
     */
    public int delete(SQLiteOpenHelper dbHelper, Enum entry, String selectConditions, String[] selectMatches, boolean nonNotify) {
        // For a database entry the given conditions are replaced by a match on that entry's field
        // value, so an entry-scoped delete never removes other entries' rows.
        return doDelete(dbHelper, entry, selectConditions, selectMatches, nonNotify);
    }

    /** simply get calling package name and swallow all exceptions */
    public static final String getCallingPackage(ContentProvider provider) {
        String result = null;
        // Returns null for a null provider, below API 19, when the method cannot be found, or when
        // the call throws.
        if (null != provider && Build.VERSION.SDK_INT >= 19) {
            // The method is looked up reflectively on every call; unlike strictMethod, the result
            // is not cached.
            Object executable = new ReflectionHelper(null, null)
                .getExecutable("android.content.ContentProvider", "getCallingPackage", new Class[0]);
            if (null != executable) {
                try {
                    result = (String)ReflectionHelper.invokeExecutable(executable, provider);

                } catch (Throwable e) {
                    //ignore
                }
            }
        }

        return result;
    }

    /**
     * check whether show verbose log.
     */
    public boolean isVerbose() { return DebugConfig.debugEnabled; }

    /**
     * debug log switch, always off.
     */
    public static final boolean isDebug() {
        boolean isDebug = false;

        return isDebug;
    }

    /**
     * format as normal table label for SQLite command.
     */
    private String formatLabel() {
        // Brackets quote the name for SQLite so names with dots or keywords work; table "stats"
        // gives "[stats]", an authority-derived name "com.x" gives "[com.x]".
        return (null == table) ? null : new StringBuilder(table.length() + 2).append('[').append(table).append(']').toString();
    }

    private void setup(Context context, String authority, String table, String tag) {
        if(null == context) { throw new IllegalArgumentException("context is required"); }
        else{ this.context = context; }

        if(TextUtils.isEmpty(authority)) { throw new IllegalArgumentException("authority is required"); }
        else{ this.authority = authority; }

        if(TextUtils.isEmpty(tag)) { this.tag = "StatInPrvdr"; }

        else{ this.tag = tag; }

        // Created here so newQueryBuilder always has a monitor for its strictMethod lookup.
        lock = new Object();

        // Length of the "table/" prefix, used as a StringBuilder capacity hint; it stays 0 when
        // table is empty, which also tells the loop to register bare entry names.
        int tableBegin = 0;
        // The field falls back to the authority, but the local parameter keeps its empty value,
        // and that parameter is what the rest of setup appends and registers.
        if(TextUtils.isEmpty(table)) { this.table = authority; }
        else {
            this.table = table;

            tableBegin = table.length() + 1;
        }

        //load entries
        Enum[] preEntries = null; Enum[] extEntries = null;
        Throwable loadError = null;
        try {

            // Both loads run even if the first throws; only the first failure is kept for the
            // setup log. The calls happen during construction, before a subclass's own field
            // initializers have run.
            preEntries = loadEntries(false);
        } catch (Throwable e) {
            loadError = e;
        }
        try {

            extEntries = loadEntries(true);
        } catch (Throwable e) {
            if(null == loadError) {
                loadError = e;
            }
        }

        //merge entries
        if(null != preEntries) { entryCount = preEntries.length; }
        // extCount is local only; entryCount alone survives setup, so extension entries are
        // identified later as those at index entryCount or beyond.
        int extCount = (null == extEntries) ? 0 : extEntries.length;
        // With no entries from either call, entries and matcher remain null.
        if((entryCount + extCount) > 0) {
            this.entries = new Enum[entryCount + extCount];
        }

        //pre + ext
        if(entryCount > 0) {
            // Example: two database entries and one extension entry give an array of three with
            // the extension at index 2.
            System.arraycopy(preEntries, 0, this.entries, 0, entryCount);
        }
        if(extCount > 0) {
            System.arraycopy(extEntries, 0, this.entries, entryCount, extCount);
        }

        if(null != this.entries) {
            // The root code -1 equals UriMatcher.NO_MATCH, so unregistered paths match nothing.
            matcher = new UriMatcher(-1); int accept = 0;
            // After this loop the bare table path is registered with code Integer.MAX_VALUE as the
            // list marker, unless no entry was accepted, in which case the matcher is dropped.
            for(int i = 0; i < this.entries.length; i++) {
                //skip null or invalid(name is empty) entries
                final Enum entry = this.entries[i];
                // Skipped slots keep their index, so codes stay equal to positions in entries even
                // with gaps.
                if (null == entry) {
                    continue;
                }

                final String entName = entry.name();
                if (TextUtils.isEmpty(entName)) {
                    continue;
                }

                // With table "stats" and entry A this builds "stats/A"; with no table it is just
                // "A".
                StringBuilder sb = new StringBuilder(entName.length() + tableBegin);
                if (tableBegin > 0) {
                    sb.append(table);
                    sb.append('/');
                }

                sb.append(entName);
                // The match code is the array index, which matchUri and lookupEntry use to read
                // entries directly.
                matcher.addURI(this.authority, sb.toString(), 0 + i); accept++;

                if (isDebug() || isVerbose()) {
                    final String what = sb.toString();
                    Log.d(this.tag, "accept " + accept + ": (" + (0 + i) + ")" + what);
                }
            }

            //select multiple values
            if(accept == 0){ matcher = null; }
            else{ matcher.addURI(this.authority, table, Integer.MAX_VALUE); }
        }

        //auto notify
        Throwable watchError = loadError;
        // A failure here leaves notifier null but does not stop construction; the logged error
        // prefers the earlier load failure.
        try {
            notifier = new MultiUserHelper(context);
        } catch (Throwable e) {
            watchError = e;
            if(null != loadError) {
                watchError = loadError;
            }
        }

        // Any error forces this log even with debugging off; with table "stats", two database and
        // one extension entry it reads "setup com.x/stats [2/1] for table: stats".
        if(isDebug() || isVerbose() || null != watchError) {
            StringBuilder sb = new StringBuilder().append("setup ");
            sb.append(this.authority);
            sb.append('/');
            if (null != table) {
                sb.append(table);
            }

            sb.append(" [").append(entryCount);
            sb.append('/').append(extCount).append("] for table");
            if(null == notifier) {
                sb.append("(w/o-auto-notify)");
            }
            sb.append(": ").append(this.table);

            //do work
            Log.d(this.tag, sb.toString(), watchError);
        }
    }

    /**
     * Builds CREATE TABLE IF NOT EXISTS with _id as INTEGER PRIMARY KEY and field (NOT NULL), data
     * and time as TEXT, so running it on an existing table changes nothing. Errors are logged and
     * returned, never thrown; null means success.
     */
    private Throwable execCreateTable(SQLiteDatabase db) {
        //create table command
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append(getTableLabel());
        sb.append(" (");
        sb.append(BaseColumns._ID);
        sb.append(" INTEGER PRIMARY KEY, ");
        // field holds the entry name and is the key used in every WHERE clause below.
        sb.append("field");
        sb.append(" TEXT NOT NULL, ");
        sb.append("data");
        sb.append(" TEXT, ");
        sb.append("time");
        sb.append(" TEXT);");

        //create table
        Throwable error = null;
        try {
            db.execSQL(sb.toString());

        } catch (Throwable e) {
            error = e;
        }

        if(null != error) {
            Log.e(tag, "fail to create table: " + table, error);
        }

        else if(isDebug()) {
            Log.d(tag, "create table command: " + sb.toString());
        }

        return error;
    }

    /**
     * Returns an entries index for an item URI, Integer.MAX_VALUE for the list URI, or
     * UriMatcher.NO_MATCH (-1) for anything else, including when no matcher exists.
     */
    private int matchUri(Uri uri, String logLabel, boolean showLog) {
        int indexOfUri = -1;
        StringBuilder sbLog = null;

        //check the URI
        if(null != matcher) {
            indexOfUri = matcher.match(uri);
        }
        if (UriMatcher.NO_MATCH != indexOfUri) {
            if (Integer.MAX_VALUE != indexOfUri) {
                // Rechecks the code against the current array so an out-of-range or empty slot is
                // reported and turned into no match instead of an index error in callers.
                if(indexOfUri < 0 || null == entries || indexOfUri >= entries.length || null == entries[indexOfUri] || TextUtils.isEmpty(entries[indexOfUri].name())) {
                    sbLog = new StringBuilder();
                    if (!TextUtils.isEmpty(logLabel)) {
                        sbLog.append(logLabel).append(' ');
                    }

                    sbLog.append("incorrect uri index ").append(indexOfUri);
                    if(null != entries) {
                        sbLog.append('/').append(entries.length);
                    }

                    sbLog.append(" for ").append(uri);
                    Log.e(tag, sbLog.toString());

                    indexOfUri = UriMatcher.NO_MATCH;
                }

                //select single value
                else {
                    indexOfUri += 0;//offset of entry index
                }

            } else {
                //select all values
            }
        } else {
            //invalid request
            indexOfUri = UriMatcher.NO_MATCH;
        }

        // With a non-null label a line is logged for every match, and for misses only when showLog
        // is set; a null label logs nothing beyond the index error above.
        if(null == sbLog && null != logLabel) {
            if(showLog || UriMatcher.NO_MATCH != indexOfUri && -1 != indexOfUri) {
                sbLog = new StringBuilder();
                if (!TextUtils.isEmpty(logLabel)) {
                    sbLog.append(logLabel).append(' ');
                }
                sbLog.append("uri ");

                if (Integer.MAX_VALUE != indexOfUri) {
                    //select single value
                    sbLog.append("index ").append(indexOfUri);
                } else {
                    //select all values
                    sbLog.append("list");
                }

                sbLog.append(" for ").append(uri);
                Log.d(tag, sbLog.toString());
            }
        }

        return indexOfUri;
    }

    private String resolveType(Uri uri) {
        String uriType = null;
        // The label is passed only in debug mode, so matchUri stays silent otherwise.
        int indexOfUri = matchUri(uri, isDebug() ? "getType()" : null, false);

        //build correct URI type
        if(indexOfUri >= 0) {
            StringBuilder sb = new StringBuilder().append("vnd.android.cursor.");
            // Example: table "stats" with an item URI gives "vnd.android.cursor.item/stats"; the
            // list URI gives "vnd.android.cursor.dir/stats".
            sb.append(indexOfUri < Integer.MAX_VALUE ? "item" : "dir").append('/');
            sb.append(table);
            uriType = sb.toString();
        }

        if(isDebug()) {
            StringBuilder sbLog = new StringBuilder().append("getType()");

            if(indexOfUri >= 0) {
                sbLog.append(": ").append(uriType);

                //for correctly occurrence
                appendCallerInfo(sbLog);

            } else {
                //for debug only
                sbLog.append(" got nothing(").append(indexOfUri).append(')');
            }

            Log.d(tag, sbLog.toString());
        }

        return uriType;
    }

    private Enum lookupEntry(Uri uri, String logLabel, boolean showLog) {
        Enum entry = null;
        // Called without a label, so matchUri logs only its own index error; logging here is
        // governed by logLabel and showLog instead.
        int indexOfUri = matchUri(uri, null, false);

        //select single URI
        if(indexOfUri >= 0 && indexOfUri < Integer.MAX_VALUE) {
            entry = entries[indexOfUri];
        }

        //check if select all or nothing
        if(isDebug() && null != logLabel && (showLog || null != entry)) {
            StringBuilder sbLog = new StringBuilder();
            if(!TextUtils.isEmpty(logLabel)) {
                sbLog.append(logLabel).append(' ');
            }

            if(null == entry) {
                //select nothing
                sbLog.append("find nothing(").append(indexOfUri).append(')');
            }
            else if(null == entry.name()) {
                sbLog.append("find all");
            } else {
                sbLog.append("index ").append(indexOfUri).append(":[");
                sbLog.append(entry.name()).append(']');
            }

            sbLog.append(" for ").append(uri);
            appendCallerInfo(sbLog);

            //do work
            Log.d(tag, sbLog.toString());
        }

        return entry;
    }

    /**
     * True only for a non-null entry equal to one of the first entryCount entries; extension
     * entries and null give false, which sends callers to PrefsCursorStore or to their fallback
     * branch.
     */
    private boolean hasEntry(Enum entry) {
        boolean match = false;
        if(null != entries && null != entry) {
            for (int i = 0; i < entries.length && i < entryCount; i++) {
                final Enum availableEntry = entries[i];
                if(null == availableEntry) {
                    continue;
                }

                // Enum compareTo returns 0 only for the same constant.
                if(0 == availableEntry.compareTo(entry)) {
                    match = true; break;
                }
            }
        }

        return match;
    }

    /**
     * Database entries are read through a strict SQLiteQueryBuilder filtered to the entry's field
     * value; extension entries come from PrefsCursorStore. Every failure is caught and logged, so
     * the caller sees null rather than an exception. With a null entry hasEntry is false, so
     * neither work branch runs and null is returned.
     */
    private Cursor doQuery(SQLiteOpenHelper dbHelper, Enum entry, String[] queryColumns, final String selectConditions, final String[] selectMatches, boolean queryMode) {
        Cursor cursor = null;
        boolean askEntryData = hasEntry(entry);
        boolean workDone = false;
        Throwable error = null;
        String cmdWhere = null;
        long cost = 0;

        //check db is provided
        if(askEntryData && null != dbHelper) {
            final SQLiteQueryBuilder qb = newQueryBuilder(getTableLabel());
            String[] finalChooses = null; String cmdSort = null;

            if(null == entry) {
                cmdSort = "field" + " ASC";
                cmdWhere = selectConditions;
                finalChooses = selectMatches;

            } else if(null != entry) {
                // Enum constant names are Java identifiers and so contain no quote, which keeps
                // this literal well formed; selectConditions and selectMatches are not used on
                // this path.
                cmdWhere = "field" + " = \'" + entry.name() + '\'';
            }

            //query cursor
            long trigger = SystemClock.elapsedRealtime();

            //retry opening the database once if the first attempt fails
            SQLiteDatabase sqliteDb = null;
            // The first attempt's exception is discarded; only a failure of the second attempt is
            // recorded and logged.
            try {
                sqliteDb = dbHelper.getReadableDatabase();
            } catch (Throwable e) {
            }

            if(null == sqliteDb) {
                try {
                    sqliteDb = dbHelper.getReadableDatabase();
                    error = null;
                } catch (Throwable e) {
                    error = e;
                }
            }

            Cursor preCursor = null;
            if(null != sqliteDb) {
                try {
                    preCursor = qb.query(sqliteDb, queryColumns, cmdWhere, finalChooses, null, null, cmdSort);

                } catch (Throwable e) {
                    error = e;
                }
            }

            // cost covers opening the database and running the query, in milliseconds of elapsed
            // realtime.
            cost = SystemClock.elapsedRealtime() - trigger;
            cursor = preCursor;
            workDone = true;
        }

        //read data in each entry separately
        else if(!askEntryData && null != entry) {
            final long trigger = SystemClock.elapsedRealtime();
            try {
                // Exceptions from the store are kept so the log below reports them at error level.
                cursor = PrefsCursorStore.getCursor(context, entry);

            } catch (Throwable e) {
                error = e;
            }
            cost = SystemClock.elapsedRealtime() - trigger;
            workDone = true;
        }

        else if(isDebug() && queryMode) {
            StringBuilder sbLog = new StringBuilder();
            sbLog.append("query incorrect parameter");

            //for correctly occurrence
            appendCallerInfo(sbLog);

            Log.e(tag, sbLog.toString());
        }

        //log detail of query
        if(workDone && (isDebug() || isVerbose() || null != error)) {
            StringBuilder sbLog = new StringBuilder();

            if(!queryMode) {
                sbLog.append("update-");
            }
            sbLog.append("query");

            if(askEntryData) {
                sbLog.append("(db)");
            }
            sbLog.append(' ');

            if(null != entry) {
                sbLog.append('[').append(entry.name()).append(']');
            } else {
                sbLog.append("all");
            }

            if(null != cursor) {
                int numCursor = 0;
                try {
                    numCursor = cursor.getCount();
                } catch (Throwable e) {
                }
                sbLog.append(" get ").append(numCursor).append(" records");
            }

            sbLog.append(" in ").append(cost).append("ms");
            //for correctly occurrence
            appendCallerInfo(sbLog);

            //write details
            if(null == error) {
                Log.d(tag, sbLog.toString());
            } else {
                Log.e(tag, sbLog.toString(), error);
            }
        }

        return cursor;
    }

    /**
     * Synchronized on this instance so the existence check and the following insert or update
     * cannot interleave with another doUpdate call. For a database entry it upserts: existing rows
     * for the entry are updated, otherwise one row is inserted with field set to the entry name.
     * Extension entries are written through PrefsCursorStore. Returns the number of affected
     * records, 0 on any failure.
     */
    private synchronized int doUpdate(SQLiteOpenHelper dbHelper, Enum entry, ContentValues values, String selectConditions, String[] selectMatches, boolean formalDB, boolean nonNotify) {
        final long trigger = SystemClock.elapsedRealtime();
        ContentValues cstValues = null;
        String cstConditions = null;
        boolean needRenew = true;
        boolean askEntryData = hasEntry(entry);

        //check re-new or insertion, prepare some parameters for later work
        //try to re-new or re-insert entry if entry is specified
        if(askEntryData && null != dbHelper && null != entry) {
            // Only the field column is fetched because just the row count matters; queryMode false
            // labels the log as update-query.
            final Cursor cursor = doQuery(dbHelper, entry, new String[]{"field"}, null, null, false);
            //check cursor or not
            int countOfCursor = 0;
            // A null cursor from a failed query leaves the count at 0, so the entry falls through
            // to the insert path.
            if(null != cursor) {
                StringBuilder sbLog = new StringBuilder();

                sbLog.append("update-get(db) ");
                sbLog.append('[').append(entry.name()).append(']');

                if(null != selectConditions) {
                    sbLog.append("<+filter>");
                }
                sbLog.append(" record");

                Throwable err = null;
                try {
                    countOfCursor = cursor.getCount();

                } catch (Throwable e) {
                    err = e;
                }

                // The cursor is closed even if getCount threw; when both fail, the first error is
                // logged before the close error replaces it.
                try {
                    cursor.close();

                } catch (Throwable e) {
                    if(null != err) {
                        Log.e(tag, sbLog.toString() + " fail", err);
                    }

                    err = e;
                }

                if(null != err) {
                    sbLog.append('(').append(countOfCursor).append(") fail");
                    //for correctly occurrence
                    appendCallerInfo(sbLog);

                    Log.e(tag, sbLog.toString(), err);
                }
            }

            //prepare param for updating
            if(countOfCursor > 0) {
                // Rows already exist: update them, keyed only by the entry name so caller
                // conditions cannot widen the update.
                needRenew = true;

                cstValues = new ContentValues(values);
                // The key column is dropped so an update can never move rows to another entry.
                cstValues.remove("field");//give-up renewing entry(for safety)

                //always use selecting entry ONLY
                cstConditions = "field" + " = \'" + entry.name() + '\'';

            } else {
                // No row yet: insert one, with field forced to the entry name whatever values
                // held.
                needRenew = false;

                cstValues = new ContentValues(values);
                cstValues.remove("field");//give-up renewing entry(for safety)
                cstValues.put("field", entry.name());

                cstConditions = null;
            }
            // Placeholder arguments are discarded because the new WHERE clause has none.
            selectMatches = null;
        }

        //try to update values of entire records if the key is not renewed
        else if(askEntryData && null != values) {
            // A caller may not rewrite field on bulk updates; in that case cstValues stays null
            // and nothing is written.
            if(!values.containsKey("field")) {
                cstValues = new ContentValues(values);
                cstConditions = selectConditions;

            } else {
                if(isDebug()) {
                    StringBuilder sbLog = new StringBuilder();
                    sbLog.append("can't update key of entire records");
                    appendCallerInfo(sbLog);

                    Log.e(tag, sbLog.toString());
                }
                selectMatches = null;
            }
        }

        //read data in each entry separately if entry is NOT specified
        //try to update entry if it is found
        else if(!askEntryData && null != entry){
            // The copy lets the time filling below change cstValues without touching the caller's
            // ContentValues.
            cstValues = new ContentValues(values);
            selectMatches = null;
        }

        else {
            if(isDebug()) {
                StringBuilder sbLog = new StringBuilder();
                sbLog.append("only support update on entire records");
                appendCallerInfo(sbLog);

                Log.e(tag, sbLog.toString());
            }
            selectMatches = null;
        }

        int countOfUpdate = 0;
        DateFormatter formatter = new DateFormatter(tag);
        // True stores the result of formatter.format with a null date, false stores the
        // elapsed-realtime milliseconds as a decimal string.
        boolean finalTime = formalDB;
        long temptCursor = -1;

        //check db is provided
        if(askEntryData && null != dbHelper) {
            //renew values for db
            if (null != cstValues) {
                StringBuilder sbLog = new StringBuilder();
                sbLog.append("update(db)");
                if (null != entry) {
                    sbLog.append(" [").append(entry.name()).append(']');
                }

                //update time internally if not provided
                boolean renewTime = false;
                // An empty time counts as missing and is replaced; a non-empty caller value is
                // kept as is.
                if(cstValues.containsKey("time")) {
                    if(TextUtils.isEmpty(cstValues.getAsString("time"))) {
                        cstValues.remove("time");

                        renewTime = true;
                    }

                } else {
                    renewTime = true;
                }

                if(renewTime) {
                    sbLog.append("<+");

                    if(finalTime){
                        cstValues.put("time", formatter.format((Date) null));
                        sbLog.append("time");

                    } else {
                        // Example: trigger 123456 stores "123456" and logs "<+1e240-tick>".
                        cstValues.put("time", Long.toString(trigger));
                        sbLog.append(Long.toHexString(trigger)).append("-tick");
                    }

                    sbLog.append('>');
                }

                if(isDebug()) {
                    sbLog.append(" to ");
                    if(cstValues.containsKey("data")) {
                        sbLog.append('[').append(cstValues.getAsString("data")).append(']');
                    } else{
                        sbLog.append((String)null);
                    }
                }

                //insert or update
                SQLiteDatabase sqliteDb = null;
                Throwable err = null;
                try {
                    // If opening the writable database throws, nothing is written and the error
                    // goes to the log below.
                    sqliteDb = PrefsCursorStore.getWritableDb(dbHelper);
                } catch (Throwable e) {
                    err = e;
                }

                if(null != sqliteDb) {
                    // needRenew is false only after the existence check found no rows for the
                    // entry.
                    if (needRenew) {
                        try {
                            countOfUpdate = sqliteDb.update(getTableLabel(), cstValues, cstConditions, selectMatches);

                        } catch (Throwable e) {
                            err = e;
                        }
                        sbLog.append(" renew ").append(countOfUpdate).append(" records");

                    } else {
                        try {
                            temptCursor = sqliteDb.insert(getTableLabel(), null, cstValues);
                            countOfUpdate++;

                        } catch (Throwable e) {
                            err = e;
                            temptCursor = -1;
                        }
                        sbLog.append(" entry to add: ").append(temptCursor);
                    }

                    //auto notify change
                    if (countOfUpdate > 0 && !nonNotify) {
                        // Notification follows only a write that counted at least one record, and
                        // is skipped when the caller passed nonNotify.
                        notifyChange(countOfUpdate, entry);
                    }
                }

                final long cost = SystemClock.elapsedRealtime() - trigger;
                sbLog.append(", ").append(cost).append("ms");

                //for correctly occurrence
                appendCallerInfo(sbLog);

                // Errors are always logged; successes only with debug or verbose logging.
                if(isDebug() || isVerbose() || null != err) {
                    if(null == err) {
                        Log.d(tag, sbLog.toString());
                    } else {
                        Log.e(tag, sbLog.toString(), err);
                    }
                }
            }
        }

        //archive values for specified entry
        else if(!askEntryData && null != entry) {
            //store values, actual work done by specific store
            if (null != cstValues) {
                StringBuilder sbLog = new StringBuilder();
                sbLog.append("update [").append(entry.name()).append(']');

                //update time internally if not provided
                boolean renewTime = false;
                if(cstValues.containsKey("time")) {
                    if(TextUtils.isEmpty(cstValues.getAsString("time"))) {
                        cstValues.remove("time");

                        renewTime = true;
                    }

                } else {
                    renewTime = true;
                }

                if(renewTime) {
                    sbLog.append("<+");

                    if(finalTime){
                        cstValues.put("time", formatter.format((Date) null));
                        sbLog.append("time");

                    } else {
                        cstValues.put("time", Long.toString(trigger));
                        sbLog.append(Long.toHexString(trigger)).append("-tick");
                    }

                    sbLog.append('>');
                }

                if(isDebug()) {
                    sbLog.append(" to ");
                    if(cstValues.containsKey("data")) {
                        sbLog.append('[').append(cstValues.getAsString("data")).append(']');
                    } else{
                        sbLog.append((String)null);
                    }
                }

                //renew prefs
                Throwable err = null;
                try {
                    // storeValues returning true counts as one record; false leaves the count at 0
                    // and sends no notification.
                    if(PrefsCursorStore.storeValues(context, entry, cstValues)) {
                        countOfUpdate++;
                    }

                } catch (Throwable e) {
                    err = e;
                }
                sbLog.append(" renew ").append(countOfUpdate).append(" records");

                //auto notify change
                if (countOfUpdate > 0 && !nonNotify) {
                    notifyChange(countOfUpdate, entry);
                }

                final long cost = SystemClock.elapsedRealtime() - trigger;
                sbLog.append(", ").append(cost).append("ms");

                //for correctly occurrence
                appendCallerInfo(sbLog);

                if(isDebug() || isVerbose() || null != err) {
                    if(null == err) {
                        Log.d(tag, sbLog.toString());
                    } else {
                        Log.e(tag, sbLog.toString(), err);
                    }
                }
            }
        }

        else if(isDebug()) {
            StringBuilder sbLog = new StringBuilder();
            sbLog.append("update without dbHelper");
            appendCallerInfo(sbLog);

            Log.e(tag, sbLog.toString());
        }

        return countOfUpdate;
    }

    /**
     * Deletes either the entry's database rows, with the WHERE clause forced to its field value,
     * or its PrefsCursorStore values; returns the number removed, 0 on failure or for an unknown
     * entry.
     */
    private int doDelete(SQLiteOpenHelper dbHelper, Enum entry, String selectConditions, String[] selectMatches, boolean nonNotify) {
        long cost = 0;
        boolean what = hasEntry(entry);
        boolean work = false;
        Throwable error = null;
        int countOfDelete = 0;

        //check db is present
        if(what && null != dbHelper) {
            work = true;
            //delete by specific entry
            if(null != entry) {
                // Caller conditions and arguments are discarded so only this entry's rows go.
                selectConditions = "field" + " = \'" + entry.name() + '\'';
                selectMatches = null;
            }

            // cost first holds the start time and is turned into a duration after the delete, or
            // after the failed open.
            cost = SystemClock.elapsedRealtime();

            SQLiteDatabase sqliteDb = null;
            try {
                sqliteDb = PrefsCursorStore.getWritableDb(dbHelper);

            } catch (Throwable e) {
                error = e;
            }

            if(null != sqliteDb) {
                try {
                    countOfDelete = sqliteDb.delete(getTableLabel(), selectConditions, selectMatches);

                } catch (Throwable e) {
                    error = e;
                }

                cost = SystemClock.elapsedRealtime() - cost;

                if (countOfDelete > 0 && !nonNotify) {
                    notifyChange(countOfDelete, entry);
                }
            } else {
                cost = SystemClock.elapsedRealtime() - cost;
            }
        }

        //checked if this is for an entry
        else if(!what && null != entry) {
            long trigger = SystemClock.elapsedRealtime();

            //clear values for the entry
            work = true;
            try {
                // clearValues returning true counts as a single deleted record.
                if(PrefsCursorStore.clearValues(context, entry)) {
                    countOfDelete++;
                }

            } catch (Throwable e) {
                error = e;
            }
            cost = SystemClock.elapsedRealtime() - trigger;

            //auto-notify if handled
            if (countOfDelete > 0 && !nonNotify) {
                notifyChange(countOfDelete, entry);
            }
        }

        else if(isDebug()) {
            StringBuilder sbLog = new StringBuilder();
            sbLog.append("delete incorrect parameter");
            appendCallerInfo(sbLog);

            Log.e(tag, sbLog.toString());
        }

        //log detail
        if(work && (isDebug() || isVerbose() || null != error)) {
            StringBuilder sbLog = new StringBuilder();
            sbLog.append("delete");
            if(what) {
                sbLog.append("(db)");
            }
            sbLog.append(' ');

            if(null != entry) {
                sbLog.append('[').append(entry.name()).append(']');
            } else {
                sbLog.append("all");
            }

            sbLog.append(' ').append(countOfDelete);
            sbLog.append(" records in ").append(cost).append("ms");

            //for correctly occurrence
            appendCallerInfo(sbLog);

            //do work
            if (null == error) {
                Log.d(tag, sbLog.toString());
            } else {
                Log.e(tag, sbLog.toString(), error);
            }
        }

        return countOfDelete;
    }

    private void notifyChange(int countOfRecords, Enum entryFromDb) {
        Uri uri = null;
        boolean handle = false;
        Throwable error = null;

        //compose Uri for notify
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme(ContentResolver.SCHEME_CONTENT);
        uriBuilder.authority(authority);
        if(!TextUtils.equals(authority, table)) {
            uriBuilder.appendPath(table);
        }
        if(null != entryFromDb) {
            // A null entry leaves the URI at the table level.
            uriBuilder.appendPath(entryFromDb.name());
        }
        try {
            uri = uriBuilder.build();
        } catch (Throwable e) {
            error = e;
        }

        //callback and notify
        if (null != uri) {
            try {
                // Returning true from onEntryNotify replaces the default notifier; if the callback
                // throws, the unwrapped error is logged and the default notifier still runs.
                handle = onEntryNotify(entryFromDb, context, uri);

            } catch (Throwable e) {
                error = ReflectionHelper.unwrapThrowable(e);
            }
            if(!handle && null != notifier) {
                // A Throwable returned by the helper takes the place of any callback error in the
                // log.
                final Throwable e = notifier.notifyChange(uri);
                if(null != e) {
                    error = e;
                }
            }
        }

        //log details
        if(isDebug() || null != error) {
            StringBuilder sbLog = new StringBuilder();

            if(handle) {
                sbLog.append("callback-");
            }
            sbLog.append("notify ").append(countOfRecords).append('*').append(uri);

            if(null == error) {
                Log.d(tag, sbLog.toString());
            } else {
                Log.w(tag, sbLog.toString(), error);
            }
        }
    }

    /**
     * Appends ", user<uid>/<pid>" of the Binder caller, for example ", user10057/4321"; outside a
     * binder transaction these are this process's own ids. Any failure leaves sbLog unchanged.
     */
    private void appendCallerInfo(StringBuilder sbLog) {
        StringBuilder sbExtra = null;
        if(null != sbLog) {
            sbExtra = new StringBuilder();

            // Built in a separate builder so a failure midway adds nothing partial to sbLog.
            try {
                sbExtra.append(", user");
                sbExtra.append(Binder.getCallingUid()).append('/').append(Binder.getCallingPid());

            } catch (Throwable e) {
                //ignore to return some hints
                sbExtra = null;
            }

            //fill log
            if(null != sbExtra) {
                sbLog.append(sbExtra.toString());
            }
        }
    }

    /**
     * Every builder gets the table label and, where the platform method exists, strict mode
     * through a reflective setStrict(true).
     */
    private SQLiteQueryBuilder newQueryBuilder(String table) {
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        if(!TextUtils.isEmpty(table)) {
            qb.setTables(table);
        }

        final Object method;
        synchronized (lock) {
            // The lookup runs under lock and its result is cached; if it yields null it is tried
            // again on the next call, and below API 14 it never runs.
            if(null == strictMethod && Build.VERSION.SDK_INT >= 14) {
                strictMethod = new ReflectionHelper(null, null)
                    .getExecutable("android.database.sqlite.SQLiteQueryBuilder", "setStrict", new Class[]{boolean.class});
            }
            method = strictMethod;
        }

        if(null != method) {
            try {
                // A failed invocation leaves the builder non-strict and is logged only in debug
                // mode.
                ReflectionHelper.invokeExecutable(method, qb, Boolean.valueOf(true));
            } catch (Throwable e) {
                if(isDebug()) {
                    Log.d(tag, "strict query for " + table, ReflectionHelper.unwrapThrowable(e));
                }
            }
        }

        return qb;
    }
}
