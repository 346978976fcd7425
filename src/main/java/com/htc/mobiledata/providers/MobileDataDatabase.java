/*
 * Defines the schema and URI routing for the mobile-data provider's SQLite store. Mode ids 101 to
 * 126 each map to a name through getModeName, and those names serve three purposes: URI paths in
 * the lazily built UriMatcher, keys in the name map, and table names for repairTable. Table
 * creation and upgrade steps build CREATE or DROP statements with small string helpers and run
 * them through execSql. They pass a Throwable along so the first failure is kept while every later
 * step still runs. The lock field guards lazy set-up of the matcher, the id list, the name map and
 * the reflective strict-mode method, which are then reused across calls.
 */
package com.htc.mobiledata.providers;

import android.content.UriMatcher;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.htc.apputil.DebugConfig;
import com.htc.apputil.ModelTable;
import com.htc.apputil.ReflectionHelper;

import java.util.Arrays;
import java.util.HashMap;

public class MobileDataDatabase {

    private static final String TAG = "MdProvDb";
    private static final boolean DEBUG = false;
    private UriMatcher uriMatcher;
    /**
     * Cached result of getModeIds(true), filled on the first containsModeId call; entry 0 is
     * NO_MATCH (-1) and is skipped by readers.
     */
    private int[] modeIds;
    /**
     * Name-to-id map used by repairTable, holding names from both id lists; built on the first
     * getIdForName call.
     */
    private HashMap modeIdByName;
    /**
     * Reflective handle to SQLiteQueryBuilder.setStrict, kept once found and reused for every
     * builder.
     */
    private Object strictMethod;
    /**
     * URI authority under which every mode path is registered.
     */
    private String authority;
    private boolean debug;
    /**
     * Created on first use by runDropSchema or runUpgradeSchema and shared by both, so a drop and
     * the following create act on the same model table.
     */
    private ModelTable schemaHelper;
    /**
     * Monitor for the lazy initialisation of uriMatcher, modeIds, modeIdByName and strictMethod.
     */
    private Object lock;

    /**
     * Column names parseSelectionArgs looks for in a selection, each in the clause form built by
     * buildColumnMatch.
     */
    private static final String[] selectionKeys = new String[]{"user", "slot", "phoneType"};

    /**
     * Keys handed to a new ColumnSelection by newCallerBuilder.
     */
    private static final String[] callerKeys = new String[]{"callerPhone",
            "callerAllowControl", "callerAllowControlRoaming"};

    public MobileDataDatabase(String auth, boolean dbg) {
        super();
        authority = auth;
        debug = dbg;
        lock = new Object();
    }

    /**
     * Obtains the text name of the mode number.
     *
     * @param modeId Pass the mode number previously used in querying.
     * @return Returns the corresponding text name of the mode number, or null.
     **/
    public static final String getModeName(int modeId) {
        String name = null;
        // Ids outside 101 to 126, including NO_MATCH, fall through and yield null, which callers
        // use to skip the id; for example 113 gives "mobileWhiteList", which is both a URI path
        // and a table name.
        switch (modeId) {
            case 101:
                name = "intent";
                break;
            case 102:
                name = "version";
                break;
            case 103:
                name = "observer";
                break;
            case 104:
                name = "dataSetting";
                break;
            case 105:
                name = "dataSettingMenu";
                break;
            case 106:
                name = "roamingSetting";
                break;
            case 107:
                name = "roamingSettingMenu";
                break;
            case 108:
                name = "roamSoundSetting";
                break;
            case 109:
                name = "settingRequests";
                break;
            case 110:
                name = "roamingSettingNumeric";
                break;
            case 111:
                name = "simStatus";
                break;
            case 112:
                name = "dataSettingNumeric";
                break;
            case 113:
                name = "mobileWhiteList";
                break;
            case 114:
                name = "dataPath";
                break;
            case 115:
                name = "phoneStatus";
                break;
            case 116:
                name = "omacp";
                break;
            case 117:
                name = "roamingSettingLteNational";
                break;
            case 118:
                name = "roamingSettingLteInternational";
                break;
            case 119:
                name = "roamWarningLteNational";
                break;
            case 120:
                name = "roamWarningLteInternational";
                break;
            case 121:
                name = "kddiChangeMode";
                break;
            case 122:
                name = "kddiGetConnStatus";
                break;
            case 123:
                name = "apnUi";
                break;
            case 124:
                name = "pcoMobileData";
                break;
            case 125:
                name = "dump";
                break;
            case 126:
                name = "dataNetworkRoamingState";
                break;
        }
        return name;
    }

    public int matchUri(Uri uri) {
        synchronized (lock) {
            ensureUriMatcher();
        }
        return uriMatcher.match(uri);
    }

    /**
     * Checks only the larger list from getModeIds(true), so 111 (simStatus) and 115 (phoneStatus),
     * which sit in the smaller list, report false even though matchUri recognises their paths.
     */
    public boolean containsModeId(int modeId) {
        boolean contains = false;
        synchronized (lock) {
            if (modeIds == null) {
                modeIds = getModeIds(true);
            }
        }
        if (modeIds != null) {
            for (int i = 0; i < modeIds.length && !contains; i++) {
                // Negative entries such as the leading NO_MATCH never count as a mode.
                if (modeIds[i] >= 0) {
                    if (modeIds[i] == modeId) {
                        contains = true;
                    }
                }
            }
        }
        return contains;
    }

    /**
     * Schema version 18; onUpgradeDb walks steps up to this number, so a new upgrade case needs a
     * matching increase here.
     */
    public static final int getVersion() {
        return 18;
    }

    /**
     * Builds a fresh database straight at the current shape, so none of the drop steps from
     * onUpgradeDb are needed; the model-table schema is created last. When output is given, " v18
     * " is appended for the caller's report. A failure passed in is carried forward and returned
     * in preference to any new one.
     */
    public Throwable onCreateDb(SQLiteDatabase db, StringBuilder output, Throwable failure) {
        Throwable err = failure;
        err = createRoamingSettingMenuTable(db, err);
        err = createSettingRequestsTable(db, err);
        err = createMobileWhiteListTable(db, err);
        err = createPhoneStatusTable(db, err);
        err = createKddiChangeModeTable(db, err);
        err = createSimStatusTable(db, err);
        err = runUpgradeSchema(db, err);
        if (output != null) {
            output.append(" v");
            output.append(getVersion());
            output.append(' ');
        }
        return err;
    }

    /**
     * Applies each version step after oldV up to getVersion(); versions with no case, such as 6, 7
     * or 11, change nothing. Example: oldV 16 runs step 17 (drop and recreate simStatus) then step
     * 18 (drop and recreate the model table). Dropping first is what lets the following CREATE
     * take effect, because CREATE TABLE IF NOT EXISTS leaves an existing table untouched.
     */
    public Throwable onUpgradeDb(SQLiteDatabase db, int oldV, int newV, StringBuilder output,
            Throwable failure) {
        Throwable err = failure;
        for (int v = oldV + 1; v <= getVersion(); v++) {
            switch (v) {
                case 4:
                    err = dropDataSettingTable(db, err);
                    break;
                case 5:
                    err = createRoamingSettingMenuTable(db, err);
                    break;
                case 8:
                    err = dropSettingRequestsTable(db, err);
                    err = createSettingRequestsTable(db, err);
                    break;
                case 9:
                    err = createMobileWhiteListTable(db, err);
                    break;
                case 10:
                    err = dropSettingRequestsTable(db, err);
                    err = createSettingRequestsTable(db, err);
                    break;
                case 12:
                    err = createPhoneStatusTable(db, err);
                    break;
                case 15:
                    err = createKddiChangeModeTable(db, err);
                    break;
                case 17:
                    err = dropSimStatusTable(db, err);
                    err = createSimStatusTable(db, err);
                    break;
                case 18:
                    err = runDropSchema(db, err);
                    err = runUpgradeSchema(db, err);
                    break;
            }
        }
        return err;
    }

    /**
     * Downgrades run no statements; the incoming failure is returned as is.
     */
    public Throwable onDowngradeDb(SQLiteDatabase db, int oldV, int newV, StringBuilder output,
            Throwable failure) {
        return failure;
    }

    /**
     * Recreates one table by name: the name is looked up in modeIdByName, and only ids with a case
     * here (107, 109, 111, 113, 115, 116, 121) act. Example: "simStatus" maps to 111 and reruns
     * createSimStatusTable, while an unknown name or a known one like "dataSetting" (104) leaves
     * failure unchanged. Because every create uses IF NOT EXISTS, an intact table is left alone.
     */
    public Throwable repairTable(SQLiteDatabase db, String tableName, StringBuilder output,
            Throwable failure) {
        Throwable err = failure;
        Integer foundId = getIdForName(tableName);
        if (foundId != null) {
            switch (foundId.intValue()) {
            case 107:
                err = createRoamingSettingMenuTable(db, err);
                break;
            case 109:
                err = createSettingRequestsTable(db, err);
                break;
            case 111:
                err = createSimStatusTable(db, err);
                break;
            case 113:
                err = createMobileWhiteListTable(db, err);
                break;
            case 115:
                err = createPhoneStatusTable(db, err);
                break;
            case 116:
                err = runUpgradeSchema(db, err);
                break;
            case 121:
                err = createKddiChangeModeTable(db, err);
                break;
            }
        }
        return err;
    }

    /**
     * Returns null, not an empty map, when none of the selection keys appear.
     */
    public static final HashMap parseSelection(String selection, String[] selectionArgs) {
        return parseSelectionArgs(selection, selectionArgs);
    }

    public static final ColumnSelection newCallerBuilder() {
        return new ColumnSelection(callerKeys);
    }

    public SQLiteQueryBuilder newQueryBuilder(String tableName,
            boolean distinct) {
        return buildStrictQueryBuilder(tableName, distinct);

    }

    /**
     * Two fixed id lists: true gives the network and settings modes, false gives simStatus (111)
     * and phoneStatus (115). Each list starts with NO_MATCH, so every reader must skip negative
     * entries. A new array is returned on each call.
     */
    private static final int[] getModeIds(boolean allowNetworkMode) {
        if (allowNetworkMode) {
            return new int[]{
                    UriMatcher.NO_MATCH,
                    105,
                    107,
                    104,
                    106,
                    108,
                    110,
                    112,
                    109,
                    113,
                    114,
                    101,
                    117,
                    118,
                    119,
                    120,
                    102,
                    103,
                    122,
                    121,
                    123,
                    124,
                    125,
                    126,
                    116
            };
        } else {
            return new int[]{
                    UriMatcher.NO_MATCH,
                    111,
                    115
            };
        }
    }

    private void ensureUriMatcher() {
        UriMatcher match = uriMatcher;
        if (match == null) {
            uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            match = uriMatcher;

            String base = authority;
            match.addURI(base, MobileDataDatabase.getModeName(101) + "/*", 101);
            addUris(getModeIds(false), base);
            addUris(getModeIds(true), base);
        }
    }

    /**
     * Skips negative ids; every non-negative entry in both lists has a non-null name from
     * getModeName.
     */
    private void addUris(int[] modeIds, String base) {
        if (modeIds != null) {
            for (int modeId : modeIds) {
                if (modeId >= 0) {
                    uriMatcher.addURI(base, MobileDataDatabase.getModeName(modeId), modeId);
                }
            }
        }
    }

    /**
     * Starts "CREATE TABLE IF NOT EXISTS <name> (_id INTEGER PRIMARY KEY"; column helpers each add
     * ", <col> <type>" and the caller closes with ");". Example: mobileWhiteList ends as CREATE
     * TABLE IF NOT EXISTS mobileWhiteList (_id INTEGER PRIMARY KEY, value TEXT);. A null name
     * yields null.
     */
    private StringBuilder beginCreateTable(String tableName) {
        StringBuilder query = null;
        if (tableName != null) {
            query = new StringBuilder();
            query.append("CREATE TABLE IF NOT EXISTS ");
            query.append(tableName);
            query.append(" (");
            query.append("_id");
            query.append(" INTEGER PRIMARY KEY");
        }
        return query;
    }

    private void appendColumn(StringBuilder query, String name, String type, boolean notNull) {
        query.append(name);
        query.append(' ');
        query.append(type);
        if (notNull) {
            query.append(" NOT NULL");
        }
    }

    /**
     * Adds nothing and returns false when the builder is null or the name or type is null or
     * empty; the leading ", " relies on beginCreateTable having written the _id column first.
     */
    private boolean appendColumnIfValid(StringBuilder query, String name, String type, boolean notNull) {
        boolean appended = false;
        if (query != null && name != null && name.length() > 0 && type != null && type.length() > 0) {
            query.append(", ");
            appendColumn(query, name, type, notNull);
            appended = true;
        }
        return appended;
    }

    /**
     * The default is inserted verbatim, so a text default must already be a quoted SQL literal;
     * null or empty means no DEFAULT clause. Every caller here passes null.
     */
    private void appendTextColumn(StringBuilder query, String name, boolean notNull, String dfltValue) {
        if (appendColumnIfValid(query, name, "TEXT", notNull)) {
            if (dfltValue != null && dfltValue.length() > 0) {
                query.append(" DEFAULT ");
                query.append(dfltValue);
            }
        }
    }

    /**
     * A non-null default is written as a bare integer, e.g. 0 gives " DEFAULT 0".
     */
    private void appendIntegerColumn(StringBuilder query, String name, boolean notNull, Integer dfltValue) {
        if (appendColumnIfValid(query, name, "INTEGER", notNull)) {
            if (dfltValue != null) {
                query.append(" DEFAULT ");
                query.append(dfltValue.intValue());
            }
        }
    }

    private void appendBlobColumn(StringBuilder query, String name, boolean notNull) {
        appendColumnIfValid(query, name, "BLOB", notNull);
    }

    // Runs one statement; the first failure seen is kept and returned
    private Throwable execSql(SQLiteDatabase db, String tag, String sql, Throwable failure) {
        if (db != null && sql != null) {
            Throwable txnErr = null;
            try {
                // Each statement runs on its own and a thrown error is caught here, so later steps
                // in a create or upgrade sequence still execute.
                db.execSQL(sql);
            } catch (Throwable thr) {
                txnErr = thr;
                if (failure == null) {
                    failure = txnErr;
                }
            }
            // The log shows this statement's own error, which may differ from the earlier failure
            // being returned.
            if (isDebugLogging()) {
                StringBuilder msg = new StringBuilder();
                if (tag != null) {
                    msg.append(tag);
                }
                msg.append(sql);
                Log.i(TAG, msg.toString(), txnErr);
            }
        }
        return failure;
    }

    /**
     * Used only at upgrade step 4; no create follows, and repairTable has no case for this table.
     */
    private Throwable dropDataSettingTable(SQLiteDatabase db, Throwable failure) {
        StringBuilder text = new StringBuilder();
        text.append("DROP TABLE IF EXISTS ");
        text.append("dataSetting");
        text.append(';');
        return execSql(db, "onCreateDb command: ", text.toString(), failure);
    }

    /**
     * seqNo is NOT NULL, so every insert into this table must supply it.
     */
    private Throwable createRoamingSettingMenuTable(SQLiteDatabase db, Throwable failure) {
        StringBuilder text = beginCreateTable("roamingSettingMenu");
        appendIntegerColumn(text, "seqNo", true, null);
        appendTextColumn(text, "title", false, null);
        appendIntegerColumn(text, "value", false, null);
        text.append(");");
        return execSql(db, "onCreateDb command: ", text.toString(), failure);
    }

    private Throwable dropSimStatusTable(SQLiteDatabase db, Throwable failure) {
        StringBuilder text = new StringBuilder();
        text.append("DROP TABLE IF EXISTS ");
        text.append("simStatus");
        text.append(';');
        return execSql(db, "onCreateDb command: ", text.toString(), failure);
    }

    /**
     * Recreated after a drop at upgrade step 17, so rows written under older versions are not
     * kept.
     */
    private Throwable createSimStatusTable(SQLiteDatabase db, Throwable failure) {
        StringBuilder text = beginCreateTable("simStatus");
        appendIntegerColumn(text, "seqNo", false, null);
        appendIntegerColumn(text, "subid", false, null);
        appendIntegerColumn(text, "slot", false, null);
        appendIntegerColumn(text, "type", false, null);
        appendTextColumn(text, "key", false, null);
        appendBlobColumn(text, "lastIccid", false);
        appendBlobColumn(text, "lastMin", false);
        appendBlobColumn(text, "lastImsi", false);
        appendTextColumn(text, "lastMccMnc", false, null);
        appendTextColumn(text, "lastGid1", false, null);
        appendTextColumn(text, "lastGid2", false, null);
        appendIntegerColumn(text, "exist", false, null);
        appendIntegerColumn(text, "state", false, null);
        appendTextColumn(text, "date", false, null);
        appendIntegerColumn(text, "time", false, null);
        text.append(");");
        return execSql(db, "onCreateDb command: ", text.toString(), failure);
    }

    /**
     * Added at upgrade step 12 and created again by repairTable through id 115.
     */
    private Throwable createPhoneStatusTable(SQLiteDatabase db, Throwable failure) {
        StringBuilder text = beginCreateTable("phoneStatus");
        appendIntegerColumn(text, "slot", false, null);
        appendIntegerColumn(text, "type", false, null);
        appendIntegerColumn(text, "subid", false, null);
        appendIntegerColumn(text, "state", false, null);
        appendIntegerColumn(text, "call", false, null);
        appendIntegerColumn(text, "roaming", false, null);
        appendIntegerColumn(text, "eri", false, null);
        appendTextColumn(text, "mccmnc", false, null);
        appendTextColumn(text, "date", false, null);
        appendIntegerColumn(text, "time", false, null);
        text.append(");");
        return execSql(db, "onCreateDb command: ", text.toString(), failure);
    }

    /**
     * Paired with createSettingRequestsTable at upgrade steps 8 and 10, so existing rows are
     * discarded at each of those steps.
     */
    private Throwable dropSettingRequestsTable(SQLiteDatabase db, Throwable failure) {
        StringBuilder text = new StringBuilder();
        text.append("DROP TABLE IF EXISTS ");
        text.append("settingRequests");
        text.append(';');
        return execSql(db, "onCreateDb command: ", text.toString(), failure);
    }

    /**
     * seqNo and category are NOT NULL; all other columns may be left empty on insert.
     */
    private Throwable createSettingRequestsTable(SQLiteDatabase db, Throwable failure) {
        StringBuilder text = beginCreateTable("settingRequests");
        appendIntegerColumn(text, "seqNo", true, null);
        appendTextColumn(text, "category", true, null);
        appendTextColumn(text, "value", false, null);
        appendTextColumn(text, "uiGrayOut", false, null);
        appendTextColumn(text, "uiHide", false, null);
        appendIntegerColumn(text, "slot", false, null);
        appendIntegerColumn(text, "hwSlot", false, null);
        appendIntegerColumn(text, "phoneType", false, null);
        appendIntegerColumn(text, "uid", false, null);
        appendIntegerColumn(text, "user", false, null);
        appendTextColumn(text, "permission", false, null);
        appendTextColumn(text, "privilege", false, null);
        appendIntegerColumn(text, "pid", false, null);
        appendTextColumn(text, "pkg", false, null);
        appendTextColumn(text, "date", false, null);
        appendIntegerColumn(text, "time", false, null);
        text.append(");");
        return execSql(db, "onCreateDb command: ", text.toString(), failure);
    }

    /**
     * Single TEXT column beside _id; added at upgrade step 9.
     */
    private Throwable createMobileWhiteListTable(SQLiteDatabase db, Throwable failure) {

        StringBuilder text = beginCreateTable("mobileWhiteList");
        appendTextColumn(text, "value", false, null);
        text.append(");");
        return execSql(db, "onCreateDb command: ", text.toString(), failure);
    }

    /**
     * Added at upgrade step 15; kRaw is the only BLOB column in this table.
     */
    private Throwable createKddiChangeModeTable(SQLiteDatabase db, Throwable failure) {
        Throwable err;
        StringBuilder text;
        err = failure;
        text = beginCreateTable("kddiChangeMode");
        appendTextColumn(text, "kGroup", false, null);
        appendTextColumn(text, "kField", false, null);
        appendTextColumn(text, "kValue", false, null);
        appendBlobColumn(text, "kRaw", false);
        text.append(");");
        return execSql(db, "onCreateDb command: ", text.toString(), err);
    }

    /**
     * Drops the model table for OmacpRecord through ModelTable; an earlier failure takes
     * precedence over the one returned by dropTable.
     */
    private Throwable runDropSchema(SQLiteDatabase db, Throwable failure) {
        Throwable err;

        if (schemaHelper == null) {
            schemaHelper = new ModelTable(OmacpRecord.class, TAG);
        }

        Throwable txnErr = schemaHelper.dropTable(db);
        err = (failure == null) ? txnErr : failure;

        return err;
    }

    /**
     * Creates that same model table; called by onCreateDb, by upgrade step 18 right after the
     * drop, and by repairTable for "omacp".
     */
    private Throwable runUpgradeSchema(SQLiteDatabase db, Throwable failure) {
        Throwable err;

        if (schemaHelper == null) {
            schemaHelper = new ModelTable(OmacpRecord.class, TAG);
        }

        Throwable txnErr = schemaHelper.createTable(db);
        err = (failure == null) ? txnErr : failure;

        return err;
    }

    /**
     * Ids whose name is null, such as NO_MATCH, are skipped; values are stored as autoboxed
     * Integers and cast back in getIdForName.
     */
    private void registerModeNames(int[] modeIds) {
        if (modeIds != null) {
            for (int modeId : modeIds) {
                String modeName = getModeName(modeId);
                if (modeName != null) {
                    modeIdByName.put(modeName, modeId);
                }
            }
        }
    }

    /**
     * Fills the name map from both lists on first call, then returns the id for the name, or null
     * for an unknown or null name.
     */
    private Integer getIdForName(String modeName) {
        Integer resultId = null;
        synchronized (lock) {
            if (modeIdByName == null) {
                modeIdByName = new HashMap();
                registerModeNames(getModeIds(true));
                registerModeNames(getModeIds(false));
            }
        }
        if (modeIdByName != null) {
            resultId = (Integer) modeIdByName.get(modeName);
        }
        return resultId;
    }

    /**
     * Example: "slot" gives "slot = ? OR slot IS NULL"; a null or empty name yields null.
     */
    private static final String buildColumnMatch(String columnName) {
        String columnMatch = null;
        if (!TextUtils.isEmpty(columnName)) {
            StringBuilder selection = new StringBuilder();
            selection.append(columnName);
            selection.append(" = ? OR ");
            selection.append(columnName);
            selection.append(" IS NULL");
            columnMatch = selection.toString();
        }
        return columnMatch;
    }

    // Maps the selection keys found in the selection to their arguments, in order of appearance
    private static final HashMap parseSelectionArgs(String selection, String[] selectionArgs) {
        HashMap parsedArgs = null;
        HashMap tempArgs = new HashMap();
        if (selection != null) {
            int[] argPositions = new int[selectionKeys.length];
            int i = 0;
            while (i < selectionKeys.length) {
                // indexOf gives -1 when the exact clause text is absent, so a clause spelled with
                // different spacing is not found.
                argPositions[i] = selection.indexOf(buildColumnMatch(selectionKeys[i]));
                i++;
            }
            int[] sortedPositions = new int[selectionKeys.length];
            System.arraycopy(argPositions, 0, sortedPositions, 0, selectionKeys.length);
            // Sorting the positions gives the order in which the key clauses appear, which is the
            // order their ? placeholders consume selectionArgs.
            Arrays.sort(sortedPositions);
            int availableArgs = 0;
            // Example: selection "slot = ? OR slot IS NULL AND user = ? OR user IS NULL" with args
            // {"1","0"} gives positions slot 0, user 29, phoneType -1; sorted -1, 0, 29 skips -1,
            // maps slot to "1", then user to "0".
            for (int expected : sortedPositions) {
                if (expected >= 0) {
                    int j = 0;
                    while (j < selectionKeys.length) {
                        if (argPositions[j] == expected)
                            break;
                        j++;
                    }
                    if (j < selectionKeys.length) {
                        String argValue = null;
                        // Arguments are counted only for matched clauses; a null or too short args
                        // array leaves the key mapped to null.
                        if (selectionArgs != null && availableArgs < selectionArgs.length) {
                            argValue = selectionArgs[availableArgs];
                        }
                        ++availableArgs;
                        tempArgs.put(selectionKeys[j], argValue);
                    }
                }
            }
        }
        if (tempArgs.size() > 0) {
            parsedArgs = tempArgs;
        }

        return parsedArgs;
    }

    /**
     * Strict mode is set through reflection, so the code also runs where setStrict is absent. The
     * lookup happens under lock for SDK 14 and above and is cached once found; a null result is
     * looked up again on the next call. The method is invoked outside the lock on a local copy,
     * and any error only produces a debug log.
     */
    private SQLiteQueryBuilder buildStrictQueryBuilder(String tableName, boolean distinct) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        if (tableName != null) {
            builder.setTables(tableName);
        }
        builder.setDistinct(distinct);

        Object strictMethodCopy;
        synchronized (lock) {
            if (strictMethod == null && Build.VERSION.SDK_INT >= 14) {
                final Class[] paramTypes = new Class[]{Boolean.TYPE};
                ReflectionHelper reflection = new ReflectionHelper(null, null);
                strictMethod = reflection.getExecutable(
                        "android.database.sqlite.SQLiteQueryBuilder", "setStrict",
                        paramTypes);
            }
            strictMethodCopy = strictMethod;
        }
        if (strictMethodCopy != null) {
            try {
                ReflectionHelper.invokeExecutable(
                        strictMethodCopy,
                        builder,
                        Boolean.valueOf(true));
            } catch (Throwable thr) {
                if (isDebugLogging() || isLoggable()) {
                    Log.d(TAG, "strict query for " + tableName, thr);
                }
            }
        }
        return builder;
    }

    /**
     * Returns the compile-time DEBUG flag, so per-statement logging is fixed at build time.
     */
    private static final boolean isDebugLogging() {
        return DEBUG;
    }

    /**
     * Reads the shared DebugConfig switch at run time.
     */
    private static final boolean isLoggable() {
        return DebugConfig.debugEnabled;
    }
}
