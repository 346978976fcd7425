/*
 * Serves mobile-data settings through the ContentProvider interface. It answers some URIs from a
 * status table, some with cursors it builds itself, and the rest with plain SQLite table access.
 * Every public entry point forwards to a private method, which first asks statusStore whether the
 * URI names a status entry; otherwise tableRegistry matches the URI to an item number whose case
 * builds the result from status records, system settings and feature flags, falling back to the
 * table named for that item. Updates to a fixed set of items are appended to the log table of item
 * 109 with a running sequence number and forwarded to MobileDataService, while inserts and deletes
 * on item 101 drive a backoff counter that throttles connection-change requests. All database work
 * and the cached fields shared between calls are guarded by dbLock, which initialize creates, so
 * requests must arrive after onCreate has returned.
 */
package com.htc.mobiledata;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.htc.apputil.ArrayStringCodec;
import com.htc.apputil.DbStatusStore;
import com.htc.apputil.DebugConfig;
import com.htc.apputil.EnhancedRoaming;
import com.htc.apputil.ProviderTable;
import com.htc.apputil.ReflectionHelper;
import com.htc.apputil.StatusHolder;
import com.htc.mobiledata.config.ConfigUtil;
import com.htc.mobiledata.config.MobileDataConfig;
import com.htc.mobiledata.providers.ColumnSelection;
import com.htc.mobiledata.providers.DataStateFilter;
import com.htc.mobiledata.providers.MobileDataDatabase;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Framework overrides stay one-line delegations; the logic, including the null-URI guards, lives
 * in the private methods below. Each request appends to a StringBuilder that logResult writes out
 * only when debugging is on or an error was recorded.
 */
public class MobileDataGlobalProvider extends ContentProvider {
    /**
     * Heads the dump output; the log tag used everywhere else is the same text written out
     * literally.
     */
    private static final String SECTION_ID = "MdProvGlob";
    // uptime limits selecting the minimum interval between connection events
    private static final long[] BACKOFF_THRESHOLDS = {40000L, 100000L, Long.MAX_VALUE};
    /**
     * Paired by index with BACKOFF_THRESHOLDS: the first threshold not exceeded by the current
     * uptime picks the delay. At uptime 30000 ms the step is 0 and 700 ms must pass; at 50000 ms
     * step 1 needs 400 ms; past 100000 ms step 2 needs 250 ms. Because the last threshold is
     * Long.MAX_VALUE, the search always stops within the array.
     */
    private static final long[] BACKOFF_DELAYS = {700L, 400L, 250L};
    /**
     * Created in initialize; resolves URIs to status entries and their MIME types, and performs
     * reads, updates and deletes on those entries through databaseHelper.
     */
    private ProviderTable statusStore;
    /**
     * Source of readable and writable databases for both the status records and the item tables;
     * built from statusStore and tableRegistry, so those two must exist first.
     */
    private GlobalDataDbHelper databaseHelper;
    /**
     * Sequence number for the next log-table row. It stays null until the first logged update,
     * which seeds it from the highest stored seqNo; after that it only advances in memory, always
     * under dbLock.
     */
    private Long nextSeqNo;
    /**
     * Monitor held around every database access, and around every read or write of the cached
     * fields below that the request methods share.
     */
    private Object dbLock;
    /**
     * Supplies the list of setting enums that dumpLog prints; nothing else in this class reads it.
     */
    private DataStateFilter logBuffer;
    /**
     * Maps URIs to item numbers and item numbers to table names, and builds query builders and
     * repairs tables for those names.
     */
    private MobileDataDatabase tableRegistry;
    /**
     * When set, overrides the system mobile-data value in appendDataState. applyGlobalValue sets
     * it from a logged item-104 update; updating or deleting RENEWING_DATA_SETTING clears it, so
     * the next read goes back to the database.
     */
    private Boolean cachedDataSetting;
    /**
     * Output flag of appendDataState: true when a fresh renewing value disagrees with the system
     * value. Query cases OR it into verbose, so such a mismatch is always logged.
     */
    private boolean dataStateChanged;
    /**
     * Error from the last readGrayoutState call, reset to null at the start of each call so a
     * stale error never carries over.
     */
    private Throwable lastError;
    /**
     * Key names used by handleConnectionChange, read once by reflection and replaced by literal
     * fallbacks when the constant is absent. Once set, these four fields keep their value for the
     * life of the provider.
     */
    private String stateKey;
    private String apnTypeKey;
    private String apnKey;
    private String apnTypeAll;
    /**
     * Last reported connection details per APN type. A repeated broadcast whose details equalsKey
     * accepts as unchanged does not send another event-40 request.
     */
    private HashMap<String, SimIdentity> apnStates;
    /**
     * Action names that handleConnectionChange matches against. Only matches at index 0 or 1 have
     * their values examined for APN details. Built on first use.
     */
    private String[] telephonyActions;
    /**
     * Error from the last buildSettingCursor read; callers copy it while still holding dbLock,
     * because the next call resets it.
     */
    private Throwable lastCursorError;
    /**
     * Backoff state for connection-change events. Level 0 is idle; retryCount counts connect
     * events held back since the last forwarded one; lastRetryTime is the uptime of that forward;
     * retryFlag tells the caller afterwards whether to log. See handleConnectionChange.
     */
    private int backoffLevel = 0;
    private int retryCount = 0;
    private long lastRetryTime = 0L;
    private boolean retryFlag = false;

    /**
     * Builds all helpers and always reports success; the creation line is logged only when
     * debugging is on.
     */
    @Override
    public boolean onCreate() {
        if (isVerbose() || isDebugEnabled()) {
            Log.d("MdProvGlob", "onCreate");
        }
        return this.initialize();
    }

    /**
     * Status entries report their own type; other URIs get a directory type named after their
     * table, or null.
     */
    @Override
    public String getType(Uri uri) {
        return this.lookupType(uri);
    }

    /**
     * A null URI yields a null cursor; see queryData for the dispatch.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return this.queryData(uri, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * A null URI returns 0. Empty arrays and unmapped items fall back to the framework's per-row
     * insert inside bulkInsertData.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] valuesArray) {
        return this.bulkInsertData(uri, valuesArray);
    }

    /**
     * Returns the original URI, a URI with the new row id appended, or null; see insertData.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return this.insertData(uri, values);
    }

    /**
     * Returns the number of rows written, or 1 for an update that was recorded in the log table
     * instead; see updateData.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return this.updateData(uri, values, selection, selectionArgs);
    }

    /**
     * Returns the number of rows removed; a connection-change removal on item 101 reports 0.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return this.deleteData(uri, selection, selectionArgs);
    }

    /**
     * Adds a log line after the framework shutdown and does nothing else.
     */
    @Override
    public void shutdown() {
        super.shutdown();
        Log.d("MdProvGlob", "shutdown");
    }

    /**
     * The descriptor and arguments are ignored; everything goes to writer after the permission
     * check in dumpLog.
     */
    @Override
    public void dump(FileDescriptor descriptor, PrintWriter writer, String[] args) {
        this.dumpLog(writer);
    }

    /**
     * Construction order matters: the helper receives statusStore and tableRegistry, so both are
     * built before it. dbLock is assigned last, so no request may run before onCreate has
     * returned.
     */
    private boolean initialize() {
        Context context = this.getContext();
        this.logBuffer = new DataStateFilter();
        // The status store works on the table named status; its helper tag is the section name
        // with Hlp appended.
        this.statusStore = new ProviderTypes(this, context, "com.htc.mobiledata.global", "status", "MdProvGlob".concat("Hlp"));
        this.tableRegistry = new MobileDataDatabase("com.htc.mobiledata.global", true);
        this.databaseHelper = new GlobalDataDbHelper(this, context, this.statusStore, this.tableRegistry);
        this.dbLock = new Object();
        return true;
    }

    /**
     * Status entries take precedence. Otherwise the URI is matched to an item, and that item's
     * table name n gives vnd.android.cursor.dir/n. An unmatched URI, or an item without a name,
     * yields null.
     */
    private String lookupType(Uri uri) {
        String type = this.statusStore.getType2(uri);
        if (type == null) {
            String mode = MobileDataDatabase.getModeName(this.tableRegistry.matchUri(uri));
            if (!TextUtils.isEmpty(mode)) {
                type = "vnd.android.cursor.dir/".concat(mode);
            }
        }
        return type;
    }

    /**
     * Answers a query in three ways. Status entries go straight to statusStore. Items with a case
     * below get a cursor built from status records, system settings and feature flags. Any other
     * item with a table name runs an SQLite query with the caller's projection, the selection left
     * after parsing, and the sort order. Unknown items return null. The log line is written only
     * when debugging is on, a case raised dataStateChanged or forced verbose, or an error was
     * recorded.
     */
    private Cursor queryData(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor;
        if (uri == null) {
            cursor = null;
        } else {
            Throwable error = null;
            boolean verbose = isDebugEnabled() || isVerbose();
            // The parsed result gives the where clause and arguments still to apply. It may also
            // give columnValues, whose first three entries are read below as tri-state flags.
            ColumnSelection columnSelection = MobileDataDatabase.newCallerBuilder();
            columnSelection.parseSelection(selection, selectionArgs);
            if (!verbose && columnSelection.partialMatch) {
            }
            String where = columnSelection.selection;
            String[] whereArgs = columnSelection.selectionArgs;
            Boolean fromPhone;
            // Each flag is tri-state: "1" and "0" map to true and false. Any other text, or no
            // columnValues at all, leaves it null so the case uses its own default.
            if (columnSelection.columnValues != null) {
                if (TextUtils.equals(columnSelection.columnValues[0], "1")) {
                    fromPhone = Boolean.TRUE;
                } else if (TextUtils.equals(columnSelection.columnValues[0], "0")) {
                    fromPhone = Boolean.FALSE;
                } else {
                    fromPhone = null;
                }
            } else {
                fromPhone = null;
            }
            Boolean allowControl;
            if (columnSelection.columnValues != null) {
                if (TextUtils.equals(columnSelection.columnValues[1], "1")) {
                    allowControl = Boolean.TRUE;
                } else if (TextUtils.equals(columnSelection.columnValues[1], "0")) {
                    allowControl = Boolean.FALSE;
                } else {
                    allowControl = null;
                }
            } else {
                allowControl = null;
            }
            // the third flag is inverted
            Boolean allowControlDataRoaming = null;
            if (columnSelection.columnValues != null) {
                if (TextUtils.equals(columnSelection.columnValues[2], "1")) {
                    allowControlDataRoaming = Boolean.FALSE;
                } else if (TextUtils.equals(columnSelection.columnValues[2], "0")) {
                    allowControlDataRoaming = Boolean.TRUE;
                }
            }
            // A matching status entry is read under the lock and returned directly, skipping item
            // dispatch and logging.
            Enum entry = this.statusStore.findEntry(uri, null, false);
            if (entry != null) {
                synchronized (this.dbLock) {
                    cursor = this.statusStore.query(this.databaseHelper, entry, null, where, whereArgs);
                }
            } else {
                // The log line starts as "get item N" or "get item unknown: uri", and each case
                // appends what it read.
                StringBuilder builder = new StringBuilder();
                int item = this.describeItem(uri, "get", builder);
                if (fromPhone != null && fromPhone) {
                    builder.append(" from phone");
                }
                // Key/value pairs recovered from the where clause. A slot value feeds the roaming
                // case, and both values are echoed into the log, for example " s1 p2".
                HashMap params = MobileDataDatabase.parseSelection(where, whereArgs);
                Long slot = this.parseLongSlot(params, "slot", builder, "s");
                this.parseIntSlot(params, "phoneType", builder, "p");
                // Start of the per-case timing that is reported as " in Nms".
                long startTime = SystemClock.elapsedRealtime();
                String table = null;
                boolean queryTable = false;
                switch (item) {
                    // Item 104: one row of value, uiGrayOut and uiHide. A false allowControl flag
                    // forces gray-out and hide to 1. Otherwise gray-out is true when the grayout
                    // state is non-zero and the feature flag is on (false when the flag is off),
                    // and hide stays null. Because gray-out is set on both branches, the row is
                    // always produced.
                    case 104: {
                        builder.append(", data");
                        Long subId = MobileDataUtils.getDefaultDataSubId();
                        Boolean dataValue;
                        Boolean hide;
                        Boolean grayOut;
                        synchronized (this.dbLock) {
                            // Runs under dbLock because appendDataState may clear a stale renewing
                            // record; it also sets dataStateChanged for this call.
                            dataValue = this.appendDataState(builder);
                            verbose |= this.dataStateChanged;
                            if (subId != null) {
                                builder.append(", sub");
                                appendHexLong(builder, subId);
                            }
                            if (allowControl != null && !allowControl) {
                                grayOut = Boolean.TRUE;
                                hide = Boolean.TRUE;
                            } else {
                                // Bit 0 of the returned state mirrors airplane mode, so with the
                                // feature on, airplane mode alone makes uiGrayOut 1.
                                long grayoutState = this.readGrayoutState(builder);
                                // Only the first error is kept; readGrayoutState leaves its own in
                                // lastError.
                                if (error == null) {
                                    error = this.lastError;
                                }
                                grayOut = MobileDataFeatures.isMobileDataGrayedOut() ? Boolean.valueOf(grayoutState != 0L) : Boolean.valueOf(false);
                                hide = null;
                            }
                        }
                        MatrixCursor dataCursor = null;
                        Long[] row = null;
                        if (dataValue != null || grayOut != null || hide != null) {
                            row = new Long[3];
                            if (dataValue != null) {
                                row[0] = dataValue.booleanValue() ? 1L : 0L;
                            }
                            if (grayOut != null) {
                                row[1] = grayOut.booleanValue() ? 1L : 0L;
                            }
                            if (hide != null) {
                                row[2] = hide.booleanValue() ? 1L : 0L;
                            }
                            dataCursor = new MatrixCursor(new String[]{"value", "uiGrayOut", "uiHide"});
                            dataCursor.addRow(row);
                        }
                        // Appends the row digits to the log, for example ", 10-" for data on, not
                        // grayed and hide null.
                        if (row != null) {
                            builder.append(", ");
                            this.appendLongs(builder, row);
                        }
                        builder.append(" in ");
                        builder.append(SystemClock.elapsedRealtime() - startTime);
                        builder.append("ms");
                        if (dataCursor != null) {
                            builder.append("(cnt=");
                            builder.append(dataCursor.getCount());
                            builder.append(')');
                        }
                        cursor = dataCursor;
                        break;
                    }
                    // Item 105: title and summary strings for the data connection. The stored
                    // status splits two ways: status % 100 chooses the summary string, and any
                    // value of 100 or more adds the data-roaming line. For example, 102 gives the
                    // connected text plus the roaming line. A missing status, a failed read, or a
                    // remainder without a case (such as 10) keeps the off text.
                    case 105: {
                        Object resolved = null;
                        Long status = null;
                        synchronized (this.dbLock) {
                            try {
                                // Read under dbLock. On failure the record's error is kept and
                                // status stays null.
                                DbStatusStore record = new DbStatusStore(this.statusStore, "status", DataSettingKey.DATA_SUMMARY_STATUS, "MdProvGlob");
                                if (!record.load(this.databaseHelper)) {
                                    error = record.getError();
                                } else {
                                    resolved = ((StatusHolder) record).getResolved(true);
                                    status = record.getLong();
                                    error = null;
                                }
                            } catch (Throwable t) {
                                error = t;
                            }
                        }
                        String title = this.getContext().getString(R.string.rogers_network_settings_title);
                        int summaryId = R.string.accessibility_feature_state_off;
                        boolean roaming = false;
                        if (status != null) {
                            roaming = status >= 100L;
                            switch (status.intValue() % 100) {
                                case 1:
                                    summaryId = R.string.mobiledata_connecting;
                                    break;
                                case 2:
                                    summaryId = R.string.mobiledata_connected;
                                    break;
                                case 3:
                                    summaryId = R.string.mobiledata_disconnected;
                                    break;
                                case 4:
                                    summaryId = R.string.mobiledata_disconnected_error;
                                    break;
                                case 5:
                                    summaryId = R.string.mobiledata_disconnected_apn_error;
                                    break;
                                case 6:
                                    summaryId = R.string.mobiledata_disconnected_denied;
                                    break;
                                case 7:
                                    summaryId = R.string.mobiledata_disconnected_roaming_error;
                                    break;
                                case 8:
                                    summaryId = R.string.mobiledata_disconnected_enabled_sense55;
                                    break;
                                case 9:
                                    summaryId = R.string.mobiledata_disconnected_radiooff;
                                    break;
                                case 11:
                                    summaryId = R.string.mobiledata_disconnected_4g_enabled;
                                    break;
                                case 12:
                                    summaryId = R.string.mobiledata_disconnected_wb_enabled;
                                    break;
                                case 13:
                                    summaryId = R.string.mobiledata_disconnected_wx_enabled;
                                    break;
                                default:
                                    break;
                            }
                        }
                        String summary = this.getContext().getString(summaryId);
                        if (roaming) {
                            summary = summary + "\n(" + this.getContext().getString(R.string.mobiledata_air_mode_data_roaming_on) + ")";
                        }
                        // Always a single row, even when the status could not be read.
                        MatrixCursor summaryCursor = new MatrixCursor(new String[]{"title", "summary"});
                        summaryCursor.addRow(new String[]{title, summary});
                        builder.append(", ");
                        if (summary != null) {
                            builder.append('"');
                            builder.append(summary);
                            builder.append('"');
                        } else {
                            builder.append((Object) null);
                        }
                        // Log suffix: '+' marks roaming, and '@' is followed by the record's
                        // resolved value.
                        if (roaming) {
                            builder.append('+');
                        }
                        if (resolved != null) {
                            builder.append('@');
                            builder.append(resolved);
                        }
                        builder.append(" in ");
                        builder.append(SystemClock.elapsedRealtime() - startTime);
                        builder.append("ms");
                        cursor = summaryCursor;
                        break;
                    }
                    // Item 106: roaming rows. The first row describes international roaming and
                    // the second domestic, each as value, uiGrayOut and uiHide. A row whose three
                    // values are all null is skipped. The cursor can therefore hold zero, one or
                    // two rows, and a lone domestic row would come first.
                    case 106: {
                        int skuId = MobileDataConfig.getSkuId();
                        builder.append(", ");
                        builder.append(skuId);
                        Boolean internationalValue;
                        Boolean internationalGrayOut;
                        Boolean internationalHide;
                        Boolean domesticValue;
                        Boolean domesticGrayOut;
                        Boolean domesticHide;
                        synchronized (this.dbLock) {
                            builder.append(" data");
                            Boolean dataEnabled = this.appendDataState(builder);
                            verbose |= this.dataStateChanged;
                            // With dual data roaming supported and no slot given by the caller,
                            // the preferred slot fills in and " defSlt" is logged.
                            Boolean dualRoaming = MobileDataUtils.supportsDualDataRoaming(this.getContext());
                            builder.append(" dualR");
                            builder.append(this.boolToChar(dualRoaming));
                            if (dualRoaming != null && dualRoaming && slot == null) {
                                Integer defaultSlot = MobileDataUtils.getPreferredSlot(this.getContext(), 0);
                                if (defaultSlot != null) {
                                    slot = (long) defaultSlot.intValue();
                                    builder.append(" defSlt");
                                }
                            }
                            if (slot != null) {
                                builder.append(':');
                                appendHexLong(builder, slot);
                            }
                            // The international value comes from the system roaming setting for
                            // the chosen slot, which may still be null here.
                            internationalValue = MobileDataUtils.getDataRoaming(this.getContext(), slot);
                            try {
                                // The stored request is a comma-separated list with one entry per
                                // slot, where anything but "0" means on. For "1,0", slot 0 reads
                                // true and slot 1 false. An empty value leaves both false and logs
                                // " defNR". A slot above 1 with dual roaming supported yields null
                                // and forces logging; a failed load or an exception also yields
                                // null.
                                DbStatusStore record = new DbStatusStore(this.statusStore, "status", DataSettingKey.REQUEST_ROAMING_SETTING_NUMERIC, "MdProvGlob");
                                if (!record.load(this.databaseHelper)) {
                                    domesticValue = null;
                                } else {
                                    boolean firstSlot = false;
                                    boolean secondSlot = false;
                                    if (!TextUtils.isEmpty(record.getValue())) {
                                        String[] parts = record.getValue().split(",");
                                        firstSlot = !TextUtils.equals(parts[0], "0");
                                        if (parts.length > 1) {
                                            secondSlot = !TextUtils.equals(parts[1], "0");
                                        }
                                    } else {
                                        builder.append(" defNR");
                                    }
                                    // Slot 0, no slot, or no dual-roaming support all read the
                                    // first entry.
                                    if (slot == null || slot.longValue() == 0L || !MobileDataUtils.supportsDualDataRoaming(this.getContext())) {
                                        domesticValue = firstSlot;
                                    } else if (slot.longValue() == 1L) {
                                        domesticValue = secondSlot;
                                    } else {
                                        verbose = true;
                                        builder.append(" slot not available:" + slot);
                                        domesticValue = null;
                                    }
                                }
                            } catch (Throwable t) {
                                Log.w("MdProvGlob", "failed to access status ", t);
                                domesticValue = null;
                            }
                            // With roaming gray-out enabled and data not restricted to home, only
                            // the international row is grayed, and only when mobile data is known
                            // to be off; every other UI value stays null.
                            if (MobileDataFeatures.isDataRoamingGrayedOut() && !MobileDataFeatures.isMobileDataOnlyForHome()) {
                                internationalGrayOut = dataEnabled != null && !dataEnabled;
                                internationalHide = null;
                                domesticHide = null;
                                domesticGrayOut = null;
                            } else {
                                internationalHide = null;
                                domesticHide = null;
                                domesticGrayOut = null;
                                internationalGrayOut = null;
                                // With warning type 1, the rows may take their values from the
                                // enhanced-roaming settings below; the phone and network types
                                // read here are only logged.
                                if (RoamingSettingTurnOnSettings.getRoamingSettingTurnOnWarningType() == 1) {
                                    Integer phoneType = MobileDataUtils.getPhoneType(this.getContext(), null);
                                    builder.append(" p");
                                    if (phoneType != null) {
                                        builder.append(phoneType);
                                    } else {
                                        builder.append('-');
                                    }
                                    Integer warningMode = 2;
                                    if (warningMode == null) {
                                        if (phoneType != null && phoneType.intValue() == 1) {
                                            warningMode = phoneType;
                                        } else {
                                            warningMode = 2;
                                        }
                                    } else {
                                        switch (warningMode) {
                                            case 1:
                                            case 2:
                                                break;
                                            default:
                                                warningMode = null;
                                                break;
                                        }
                                    }
                                    if (warningMode != null) {
                                        Integer networkType = MobileDataUtils.getPreferredNetworkType(this.getContext(), null, Boolean.TRUE);
                                        builder.append("nt");
                                        if (networkType != null) {
                                            builder.append(networkType);
                                            this.isGlobalNtMode(networkType.intValue());
                                        } else {
                                            builder.append('-');
                                        }
                                        // A non-zero HIDE_ROAMING_SETTING hides the international
                                        // row. A failed read leaves it unhidden and logs "muE".
                                        Long hideSetting = null;
                                        try {
                                            DbStatusStore record = new DbStatusStore(this.statusStore, "status", DataSettingKey.HIDE_ROAMING_SETTING, "MdProvGlob");
                                            if (record.load(this.databaseHelper)) {
                                                hideSetting = record.getLong();
                                            } else {
                                                error = record.getError();
                                            }
                                        } catch (Throwable t) {
                                            error = t;
                                        }
                                        builder.append("mu");
                                        if (error == null) {
                                            if (hideSetting != null) {
                                                builder.append(hideSetting);
                                            } else {
                                                builder.append('-');
                                            }
                                        } else {
                                            builder.append('E');
                                        }
                                        internationalHide = hideSetting != null && hideSetting.longValue() != 0L;
                                        // Mode 1 only clears the international gray-out. Mode 2
                                        // takes value and gray-out for both rows from
                                        // EnhancedRoaming, and makes the domestic row hide along
                                        // with the international one.
                                        switch (warningMode) {
                                            case 1:
                                                internationalGrayOut = false;
                                                break;
                                            case 2: {
                                                ContentResolver contentResolver = this.getContext().getContentResolver();
                                                internationalValue = EnhancedRoaming.isDataRoamingAllowed(contentResolver, "international");
                                                internationalGrayOut = EnhancedRoaming.isProviderBlocked(contentResolver, "international");
                                                domesticValue = EnhancedRoaming.isDataRoamingAllowed(contentResolver, "domestic");
                                                domesticGrayOut = EnhancedRoaming.isProviderBlocked(contentResolver, "domestic");
                                                domesticHide = internationalHide;
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                        MatrixCursor roamingCursor = new MatrixCursor(new String[]{"value", "uiGrayOut", "uiHide"});
                        // Applied after the feature logic. A false allowControlDataRoaming grays
                        // out both rows. A true one sets both gray-outs to false only when the
                        // international gray-out is still null. A null flag leaves everything as
                        // computed.
                        builder.append("allowControlDataRoaming:" + allowControlDataRoaming);
                        if (allowControlDataRoaming != null) {
                            if (!allowControlDataRoaming) {
                                internationalGrayOut = Boolean.TRUE;
                                domesticGrayOut = Boolean.TRUE;
                            } else if (internationalGrayOut == null) {
                                internationalGrayOut = Boolean.FALSE;
                                domesticGrayOut = Boolean.FALSE;
                            }
                        }
                        Long[] internationalRow;
                        // An omitted row is left out of the cursor entirely rather than added with
                        // null cells.
                        if (internationalValue == null && internationalGrayOut == null && internationalHide == null) {
                            internationalRow = null;
                        } else {
                            internationalRow = new Long[3];
                            if (internationalValue != null) {
                                internationalRow[0] = internationalValue.booleanValue() ? 1L : 0L;
                            }
                            if (internationalGrayOut != null) {
                                internationalRow[1] = internationalGrayOut.booleanValue() ? 1L : 0L;
                            }
                            if (internationalHide != null) {
                                internationalRow[2] = internationalHide.booleanValue() ? 1L : 0L;
                            }
                            roamingCursor.addRow(internationalRow);
                        }
                        Long[] domesticRow = null;
                        if (domesticValue != null || domesticGrayOut != null || domesticHide != null) {
                            domesticRow = new Long[3];
                            if (domesticValue != null) {
                                domesticRow[0] = domesticValue.booleanValue() ? 1L : 0L;
                            }
                            if (domesticGrayOut != null) {
                                domesticRow[1] = domesticGrayOut.booleanValue() ? 1L : 0L;
                            }
                            if (domesticHide != null) {
                                domesticRow[2] = domesticHide.booleanValue() ? 1L : 0L;
                            }
                            roamingCursor.addRow(domesticRow);
                        }
                        // Unlike the other cases, this one appends row digits and timing only when
                        // verbose, giving for example ", 10-:00-" for an international row
                        // followed by a domestic row.
                        if (verbose) {
                            if (internationalRow != null || domesticRow != null) {
                                builder.append(',');
                                if (internationalRow != null) {
                                    builder.append(' ');
                                    this.appendLongs(builder, internationalRow);
                                }
                                if (domesticRow != null) {
                                    builder.append(':');
                                    this.appendLongs(builder, domesticRow);
                                }
                            }
                            builder.append(" in ");
                            builder.append(SystemClock.elapsedRealtime() - startTime);
                            builder.append("ms");
                            if (roamingCursor != null) {
                                builder.append("(cnt=");
                                builder.append(roamingCursor.getCount());
                                builder.append(')');
                            }
                        }
                        cursor = roamingCursor;
                        break;
                    }
                    // Item 107: global roaming options. When the phone configuration flag is set,
                    // the cursor holds a header row and three option rows whose numeric column is
                    // "1", "2" and "0". Otherwise the result is a null cursor, not an empty one.
                    case 107: {
                        MatrixCursor optionsCursor = new MatrixCursor(new String[]{"seqNo", "title", "summary", "generic",
                                "national", "area", "numeric"});
                        int skuId = MobileDataConfig.getSkuId();
                        builder.append(", ");
                        builder.append(skuId);
                        boolean globalRoamingOptions = ConfigUtil.getBoolean(MobileDataConfig.getPhoneConfig(),
                                "featureGlobalRoamingOptions", false);
                        if (isVerbose() && MobileDataConfig.isEnabled()) {
                            globalRoamingOptions = false;
                            if (skuId == 13) {
                                globalRoamingOptions = true;
                            } else if (skuId == 113) {
                                globalRoamingOptions = true;
                            }
                            if (globalRoamingOptions) {
                                builder.append(" fake");
                            }
                        }
                        if (globalRoamingOptions) {
                            builder.append(" - GRO");
                            optionsCursor.addRow(new String[]{null, this.getContext().getString(R.string.roaming),
                                    this.getContext().getString(R.string.roaming_enable), null, null, null, null});
                            optionsCursor.addRow(new String[]{"1",
                                    this.getContext().getString(R.string.global_roaming_option_all_trips), null, null,
                                    null, null, "1"});
                            optionsCursor.addRow(new String[]{"2",
                                    this.getContext().getString(R.string.global_roaming_option_this_trips), null, null,
                                    null, null, "2"});
                            optionsCursor.addRow(new String[]{"3",
                                    this.getContext().getString(R.string.global_roaming_option_deny), null, null, null,
                                    null, "0"});
                        } else {
                            optionsCursor = null;
                        }
                        // This case never reports an error, so it logs only when verbose.
                        error = null;
                        cursor = optionsCursor;
                        break;
                    }
                    // Item 112: one value cell. The stored home setting is decoded as
                    // ':'-separated objects and its first element is taken. Without a stored
                    // value, the default is 1 when mobile data is restricted to home and 0
                    // otherwise, logged as "(def1)" or "(def0)".
                    case 112: {
                        builder.append(", dn");
                        Boolean homeValue;
                        synchronized (this.dbLock) {
                            // Called here for its log output and to set dataStateChanged.
                            this.appendDataState(builder);
                            verbose |= this.dataStateChanged;
                            String value = null;
                            homeValue = null;
                            try {
                                DbStatusStore record = new DbStatusStore(this.statusStore, "status", DataSettingKey.SETTING_DATA_HOME, "MdProvGlob");
                                if (record.load(this.databaseHelper)) {
                                    Object resolved = ((StatusHolder) record).getResolved(false);
                                    value = record.getValue();
                                    if (value != null) {
                                        builder.append(':');
                                        builder.append(value);
                                        if (resolved != null) {
                                            builder.append('@');
                                            if (resolved instanceof Long) {
                                                builder.append('x');
                                                // Age of the record relative to the current uptime,
                                                // logged as hex with a leading '-' when the stored
                                                // time lies ahead; for example, an age of 4096 ms
                                                // logs as @x1000.
                                                long age = SystemClock.elapsedRealtime() - (Long) resolved;
                                                if (age < 0L) {
                                                    builder.append('-');
                                                    age = -age;
                                                }
                                                builder.append(Long.toHexString(age));
                                            }
                                        }
                                    }
                                }
                                if (value != null) {
                                    // A decode or cast failure lands in the catch, which records
                                    // the error and leaves homeValue null so the default applies.
                                    Boolean[] decoded = (Boolean[]) new ArrayStringCodec(this.getContext(), ':').decodeObjects(value);
                                    if (decoded != null && decoded.length > 0) {
                                        homeValue = decoded[0];
                                    } else {
                                        homeValue = null;
                                    }
                                } else {
                                    homeValue = null;
                                }
                            } catch (Throwable t) {
                                error = t;
                            }
                        }
                        Long[] row = new Long[1];
                        if (homeValue != null) {
                            row[0] = homeValue.booleanValue() ? 1L : 0L;
                        } else {
                            if (MobileDataFeatures.isMobileDataOnlyForHome()) {
                                row[0] = 1L;
                            } else {
                                row[0] = 0L;
                            }
                            if (row[0] != null) {
                                builder.append("(def");
                                builder.append(row[0]);
                                builder.append(')');
                            }
                        }
                        MatrixCursor homeCursor = new MatrixCursor(new String[]{"value"});
                        homeCursor.addRow(row);
                        builder.append(" in ");
                        builder.append(SystemClock.elapsedRealtime() - startTime);
                        builder.append("ms");
                        if (homeCursor != null) {
                            builder.append("(cnt=");
                            builder.append(homeCursor.getCount());
                            builder.append(')');
                        }
                        cursor = homeCursor;
                        break;
                    }
                    // Item 114: slot and phoneType columns, of which only slot is filled, from the
                    // preferred slot. If the lookup throws, or returns null and so fails the
                    // unboxing into int, the error is recorded and the slot cell stays null.
                    case 114: {
                        Long[] row = new Long[2];
                        synchronized (this.dbLock) {
                            try {
                                int defaultSlot = MobileDataUtils.getPreferredSlot(this.getContext(), 0);
                                builder.append(", dp");
                                builder.append(defaultSlot);
                                row[0] = (long) defaultSlot;
                            } catch (Throwable t) {
                                if (error == null) {
                                    error = t;
                                }
                            }
                        }
                        MatrixCursor slotCursor = new MatrixCursor(new String[]{"slot", "phoneType"});
                        slotCursor.addRow(row);
                        builder.append(" in ");
                        builder.append(SystemClock.elapsedRealtime() - startTime);
                        builder.append("ms");
                        if (slotCursor != null) {
                            builder.append("(cnt=");
                            builder.append(slotCursor.getCount());
                            builder.append(')');
                        }
                        cursor = slotCursor;
                        break;
                    }
                    // Items 117 and 118 share buildSettingCursor, differing in setting, default
                    // bits ("00" and "10") and log label. The error is copied before the lock is
                    // released because the next call resets lastCursorError.
                    case 117: {
                        synchronized (this.dbLock) {
                            cursor = this.buildSettingCursor(DataSettingKey.LTE_DATA_ROAMING_DOMESTIC, fromPhone, "00", "lrdn", builder);
                            error = this.lastCursorError;
                        }
                        break;
                    }
                    case 118: {
                        synchronized (this.dbLock) {
                            cursor = this.buildSettingCursor(DataSettingKey.LTE_DATA_ROAMING_INTERNATIONAL, fromPhone, "10", "lrdi", builder);
                            error = this.lastCursorError;
                        }
                        break;
                    }
                    // Items 119 and 120 work like buildSettingCursor but skip the phone and
                    // network log. The stored bits are merged over the default "00", and a failed
                    // load returns "00".
                    case 119: {
                        String[] row = {"00"};
                        synchronized (this.dbLock) {
                            try {
                                DbStatusStore record = new DbStatusStore(this.statusStore, "status", DataSettingKey.LTE_DATA_WARNING_DOMESTIC, "MdProvGlob");
                                if (record.load(this.databaseHelper)) {
                                    Object resolved = ((StatusHolder) record).getResolved(true);
                                    String value = record.getValue();
                                    builder.append(", lrwn");
                                    if (value != null) {
                                        builder.append(':');
                                        builder.append(value);
                                        if (resolved != null) {
                                            builder.append('@');
                                            builder.append(resolved);
                                        }
                                    }
                                    row[0] = this.mergeBits(row[0], value);
                                }
                            } catch (Throwable t) {
                                error = t;
                            }
                        }
                        MatrixCursor warningCursor = new MatrixCursor(new String[]{"value"});
                        warningCursor.addRow(row);
                        builder.append(" in ");
                        builder.append(SystemClock.elapsedRealtime() - startTime);
                        builder.append("ms");
                        if (warningCursor != null) {
                            builder.append("(cnt=");
                            builder.append(warningCursor.getCount());
                            builder.append(')');
                        }
                        cursor = warningCursor;
                        break;
                    }
                    case 120: {
                        String[] row = {"00"};
                        synchronized (this.dbLock) {
                            try {
                                DbStatusStore record = new DbStatusStore(this.statusStore, "status", DataSettingKey.LTE_DATA_WARNING_INTERNATIONAL, "MdProvGlob");
                                if (record.load(this.databaseHelper)) {
                                    Object resolved = ((StatusHolder) record).getResolved(true);
                                    String value = record.getValue();
                                    builder.append(", lrwi");
                                    if (value != null) {
                                        builder.append(':');
                                        builder.append(value);
                                        if (resolved != null) {
                                            builder.append('@');
                                            builder.append(resolved);
                                        }
                                    }
                                    row[0] = this.mergeBits(row[0], value);
                                }
                            } catch (Throwable t) {
                                error = t;
                            }
                        }
                        MatrixCursor warningCursor = new MatrixCursor(new String[]{"value"});
                        warningCursor.addRow(row);
                        builder.append(" in ");
                        builder.append(SystemClock.elapsedRealtime() - startTime);
                        builder.append("ms");
                        if (warningCursor != null) {
                            builder.append("(cnt=");
                            builder.append(warningCursor.getCount());
                            builder.append(')');
                        }
                        cursor = warningCursor;
                        break;
                    }
                    // Item 122: one ConnStatus cell mapped from the stored CPA state. States 200,
                    // 300 and 500 give 1; 600 gives 2; anything else, a missing value or a failed
                    // read gives the default 4.
                    case 122: {
                        Integer[] connStatus = {4};
                        Long state = null;
                        synchronized (this.dbLock) {
                            try {
                                DbStatusStore record = new DbStatusStore(this.statusStore, "status", DataSettingKey.CPA_CONNECT_STATE, "MdProvGlob");
                                if (record.load(this.databaseHelper)) {
                                    Object resolved = ((StatusHolder) record).getResolved(true);
                                    state = record.getLong();
                                    builder.append(", cpa");
                                    if (state != null) {
                                        builder.append(':');
                                        builder.append(state);
                                        if (resolved != null && resolved instanceof Long) {
                                            builder.append('@');
                                            // The logged offset is the stored time minus the
                                            // current uptime, with its sign split off before hex
                                            // formatting.
                                            long age = (Long) resolved - SystemClock.elapsedRealtime();
                                            if (age < 0L) {
                                                builder.append('-');
                                                age = -age;
                                            }
                                            builder.append(Long.toHexString(age));
                                        }
                                    }
                                } else {
                                    state = null;
                                }
                            } catch (Throwable t) {
                                error = t;
                            }
                        }
                        if (state != null) {
                            switch (state.intValue()) {
                                case 200:
                                case 300:
                                case 500:
                                    connStatus[0] = 1;
                                    break;
                                case 600:
                                    connStatus[0] = 2;
                                    break;
                                default:
                                    break;
                            }
                        }
                        MatrixCursor connCursor = new MatrixCursor(new String[]{"ConnStatus"});
                        connCursor.addRow(connStatus);
                        builder.append(" in ");
                        builder.append(SystemClock.elapsedRealtime() - startTime);
                        builder.append("ms");
                        if (connCursor != null) {
                            builder.append("(cnt=");
                            builder.append(connCursor.getCount());
                            builder.append(')');
                        }
                        cursor = connCursor;
                        break;
                    }
                    // Item 123: one row per character pair of the stored service-state text, with
                    // slot set to the pair index and rat to a name; phoneType stays null. For
                    // "5859" the pairs give rat 3 (eHRPD) for slot 0 and 4 (LTE) for slot 1. A
                    // second character of '5' falls back to the first character, and an odd
                    // trailing character is read alone. Values without a name, such as 1, leave
                    // rat null.
                    case 123: {
                        MatrixCursor apnCursor = new MatrixCursor(new String[]{"slot", "phoneType", "rat"});
                        byte[] statusBytes;
                        synchronized (this.dbLock) {
                            statusBytes = null;
                            try {
                                DbStatusStore record = new DbStatusStore(this.statusStore, "status", DataSettingKey.APN_SERVICE_STATE, "MdProvGlob");
                                if (record.load(this.databaseHelper)) {
                                    Object resolved = ((StatusHolder) record).getResolved(true);
                                    String value = record.getValue();
                                    builder.append(", status");
                                    if (value != null) {
                                        builder.append(':');
                                        builder.append(value);
                                        if (resolved != null && resolved instanceof Long) {
                                            builder.append('@');
                                            long age = (Long) resolved - SystemClock.elapsedRealtime();
                                            if (age < 0L) {
                                                builder.append('-');
                                                age = -age;
                                            }
                                            builder.append(Long.toHexString(age));
                                        }
                                        statusBytes = value.getBytes();
                                    } else {
                                        statusBytes = null;
                                    }
                                } else {
                                    statusBytes = null;
                                }
                            } catch (Throwable t) {
                                error = t;
                            }
                        }
                        if (statusBytes != null) {
                            // two characters per slot, each digit counted from '5'
                            for (int index = 0; index < statusBytes.length; index += 2) {
                                long rat = 0L;
                                if (index + 1 < statusBytes.length) {
                                    rat = statusBytes[index + 1] - 53L;
                                }
                                if (rat == 0L) {
                                    rat = statusBytes[index] - 53L;
                                }
                                String ratName = null;
                                switch ((int) rat) {
                                    case 0:
                                    case 2:
                                        ratName = "OTHERs";
                                        break;
                                    case 3:
                                        ratName = "eHRPD";
                                        break;
                                    case 4:
                                        ratName = "LTE";
                                        break;
                                    default:
                                        break;
                                }
                                String[] row = new String[3];
                                row[0] = Integer.toString(index / 2);
                                row[2] = ratName;
                                apnCursor.addRow(row);
                            }
                        }
                        builder.append(" in ");
                        builder.append(SystemClock.elapsedRealtime() - startTime);
                        builder.append("ms");
                        if (apnCursor != null) {
                            builder.append("(cnt=");
                            builder.append(apnCursor.getCount());
                            builder.append(')');
                        }
                        cursor = apnCursor;
                        break;
                    }
                    // Item 125: an empty log cursor with no rows. The error is cleared, so only
                    // verbose mode logs it.
                    case 125: {
                        cursor = new MatrixCursor(new String[]{"log"});
                        builder.append(" in ");
                        builder.append(SystemClock.elapsedRealtime() - startTime);
                        builder.append("ms");
                        if (cursor != null) {
                            builder.append("(cnt=");
                            builder.append(cursor.getCount());
                            builder.append(')');
                        }
                        error = null;
                        break;
                    }
                    // Item 126: a single "true" or "false" telling whether roaming counts as
                    // international. Phone type 1 answers true outright. A connected mobile
                    // network (type 0) with subtype 13 compares the sticky service-state
                    // broadcast's dataRoamingType with ServiceState.ROAMING_TYPE_INTERNATIONAL,
                    // read by reflection. Otherwise the stored ERI id is checked by EriHomeTable.
                    // A failed ERI read is only logged and leaves false.
                    case 126: {
                        boolean international = false;
                        Integer phoneType = MobileDataUtils.getPhoneType(this.getContext(), null);
                        builder.append(" p");
                        if (phoneType != null) {
                            builder.append(phoneType);
                        } else {
                            builder.append('-');
                        }
                        NetworkInfo networkInfo = ((ConnectivityManager) this.getContext()
                                .getSystemService("connectivity")).getNetworkInfo(0);
                        if (phoneType != null && phoneType.intValue() == 1) {
                            international = true;
                        } else if (networkInfo.isConnected() && networkInfo.getSubtype() == 13) {
                            builder.append(" lte");
                            // Registering a null receiver only returns the last sticky broadcast
                            // for the filter; nothing stays registered.
                            Intent intent = this.getContext().registerReceiver(null,
                                    new IntentFilter(MobileDataUtils.readStaticString("com.android.internal.telephony.TelephonyIntents",
                                            "ACTION_SERVICE_STATE_CHANGED")));
                            Integer roamingType;
                            if (intent.hasExtra("dataRoamingType")) {
                                roamingType = intent.getIntExtra("dataRoamingType", 0);
                            } else {
                                roamingType = null;
                            }
                            Integer internationalType = MobileDataUtils.readStaticInteger("android.telephony.ServiceState", "ROAMING_TYPE_INTERNATIONAL");
                            // If either value is missing, for example when the broadcast has no
                            // dataRoamingType extra, the answer is false.
                            if (roamingType != null && internationalType != null) {
                                builder.append(roamingType);
                                international = roamingType == internationalType;
                            } else {
                                international = false;
                            }
                        } else {
                            try {
                                DbStatusStore record = new DbStatusStore(this.statusStore, "status", DataSettingKey.CDMA_ERI_ID, "MdProvGlob");
                                if (record.load(this.databaseHelper) && EriHomeTable.isRoamingEri((int) record.getLong().longValue(), builder)) {
                                    international = true;
                                }
                            } catch (Throwable t) {
                                builder.append(" exception while accessing DB:" + t);
                            }
                        }
                        MatrixCursor roamingCursor = new MatrixCursor(new String[]{"value"});
                        roamingCursor.addRow(new String[]{String.valueOf(international)});
                        error = null;
                        cursor = roamingCursor;
                        break;
                    }
                    // Any other item that names a table goes on to the SQL query below; an item
                    // without a table name leaves a null cursor.
                    default:
                        table = MobileDataDatabase.getModeName(item);
                        if (!TextUtils.isEmpty(table)) {
                            queryTable = true;
                        }
                        cursor = null;
                        error = null;
                        break;
                }
                long queryTime;
                boolean queried;
                // Runs under dbLock with the caller's projection and sort order but only the
                // selection left after the flags were removed. A failure records the error and
                // leaves the cursor null.
                if (queryTable) {
                    synchronized (this.dbLock) {
                        SQLiteQueryBuilder queryBuilder = this.tableRegistry.newQueryBuilder(table, false);
                        queryTime = SystemClock.elapsedRealtime();
                        try {
                            cursor = queryBuilder.query(this.databaseHelper.getReadableDatabase(), projection, where, whereArgs, null, null, sortOrder);
                            queryTime = SystemClock.elapsedRealtime() - queryTime;
                            queried = true;
                        } catch (Throwable t) {
                            error = t;
                            queried = false;
                        }
                    }
                } else {
                    queryTime = 0L;
                    queried = false;
                }
                // Only table queries report their timing here; the built cases have already
                // appended theirs.
                if (queried && (verbose || error != null)) {
                    builder.append(" in ");
                    builder.append(queryTime);
                    builder.append("ms");
                    if (cursor != null) {
                        builder.append("(cnt=");
                        builder.append(cursor.getCount());
                        builder.append(')');
                    }
                }
                // The flags are echoed. The line is written at warning level when a cursor came
                // back despite an error, and at error level when none did.
                if (verbose || error != null) {
                    if (fromPhone != null) {
                        builder.append(", fromPhone");
                        builder.append(this.boolToChar(fromPhone));
                    }
                    if (allowControl != null) {
                        builder.append(", allowControl");
                        builder.append(this.boolToChar(allowControl));
                    }
                    this.logResult(builder, cursor != null, error);
                }
            }
        }
        return cursor;
    }

    /**
     * Inserts every non-null ContentValues into the item's table in a single transaction and
     * returns how many rows the database accepted. A null URI returns 0. Empty arrays, and items
     * without a table name, fall back to the framework bulk insert, which calls insert for each
     * row.
     */
    private int bulkInsertData(Uri uri, ContentValues[] valuesArray) {
        int count;
        if (uri == null) {
            count = 0;
        } else {
            count = 0;
            StringBuilder builder;
            String table;
            boolean knownTable;
            if (valuesArray != null && valuesArray.length > 0) {
                builder = new StringBuilder();
                // The item lookup, and so the log line, happens only for a non-empty array; on the
                // other path builder stays null and is never used.
                table = MobileDataDatabase.getModeName(this.describeItem(uri, "add(s)", builder));
                knownTable = !TextUtils.isEmpty(table);
            } else {
                builder = null;
                table = null;
                knownTable = false;
            }
            if (knownTable) {
                // Locals for the table path: rowId keeps the result of the last insert, and error
                // collects the first problem for the log.
                boolean verbose = isDebugEnabled() || isVerbose();
                long rowId = -1L;
                Throwable error;
                synchronized (this.dbLock) {
                    SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
                    long elapsed = SystemClock.elapsedRealtime();
                    boolean done;
                    try {
                        // Repairs the table before the transaction starts; the repair's result
                        // becomes the starting error.
                        error = this.tableRegistry.repairTable(db, table, builder, null);
                        db.beginTransaction();
                        count = 0;
                        // Rows whose insert returns -1 are not counted, so the result can be lower
                        // than the array length.
                        for (ContentValues values : valuesArray) {
                            if (values != null) {
                                rowId = db.insert(table, null, values);
                                if (rowId >= 0L) {
                                    count++;
                                }
                            }
                        }
                        // Reached only when every insert returned. An exception skips it, so
                        // endTransaction rolls the batch back.
                        db.setTransactionSuccessful();
                        elapsed = SystemClock.elapsedRealtime() - elapsed;
                        done = true;
                    } catch (Throwable t) {
                        error = t;
                        done = false;
                    }
                    // endTransaction runs on both paths in its own try, so its failure never
                    // replaces an earlier error.
                    try {
                        db.endTransaction();
                    } catch (Throwable t) {
                        if (error == null) {
                            error = t;
                        }
                    }
                    if (done && (verbose || error != null)) {
                        builder.append(" in ");
                        builder.append(elapsed);
                        builder.append("ms");
                        // The count is printed only when the last insert succeeded.
                        if (rowId >= 0L) {
                            builder.append("(cnt=");
                            builder.append(count);
                            builder.append(')');
                        }
                    }
                }
                // Logged at warning level when rows were counted despite an error.
                if (verbose || error != null) {
                    this.logResult(builder, count > 0, error);
                }
            } else {
                count = super.bulkInsert(uri, valuesArray);
            }
        }
        return count;
    }

    /**
     * Creates data and returns a URI. Status entries are written through statusStore and return
     * the URI itself, or null when nothing was written. Item 101 feeds a connection event into
     * handleConnectionChange and returns the URI unless starting the service failed. Other items
     * with a table name insert a row and return the URI with its id appended, for example .../7
     * for row 7. Anything else returns null.
     */
    private Uri insertData(Uri uri, ContentValues values) {
        if (uri == null) {
            uri = null;
        } else {
            boolean insertTable = false;
            boolean verbose = isDebugEnabled() || isVerbose();
            Enum entry = this.statusStore.findEntry(uri, null, false);
            if (entry != null) {
                int updated;
                synchronized (this.dbLock) {
                    updated = this.statusStore.update2(this.databaseHelper, entry, values, null, null, true, true);
                }
                // A result of 0 or less means nothing was written, so the answer becomes null.
                if (updated <= 0) {
                    uri = null;
                }
            } else {
                // The table insert below uses this copy rather than the caller's object.
                ContentValues valuesCopy = new ContentValues(values);
                StringBuilder builder = new StringBuilder();
                int item = this.describeItem(uri, "add", builder);
                Throwable error;
                synchronized (this.dbLock) {
                    String table;
                    Uri resultUri;
                    switch (item) {
                        case 101:
                            // Passing true counts this as a connect event, with the values
                            // carrying the broadcast extras. Afterwards, logging follows retryFlag
                            // instead of the debug setting.
                            error = this.handleConnectionChange(uri.getLastPathSegment(), true, values, builder, verbose);
                            verbose = this.retryFlag;
                            table = null;
                            if (error == null) {
                                resultUri = uri;
                            } else {
                                resultUri = null;
                            }
                            break;
                        default:
                            table = MobileDataDatabase.getModeName(item);
                            if (!TextUtils.isEmpty(table)) {
                                insertTable = true;
                            }
                            resultUri = null;
                            error = null;
                            break;
                    }
                    long rowId = -1L;
                    long elapsed;
                    boolean inserted;
                    if (insertTable) {
                        SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
                        elapsed = SystemClock.elapsedRealtime();
                        try {
                            // Repairs the table first; a repair problem becomes the logged error
                            // but does not stop the insert.
                            error = this.tableRegistry.repairTable(db, table, builder, error);
                            rowId = db.insert(table, null, valuesCopy);
                            elapsed = SystemClock.elapsedRealtime() - elapsed;
                            inserted = true;
                        } catch (Throwable t) {
                            error = t;
                            inserted = false;
                        }
                        // A failed insert (-1) or a thrown exception leaves the answer null on
                        // this path.
                        if (rowId >= 0L) {
                            uri = Uri.withAppendedPath(uri, Long.toString(rowId));
                        } else {
                            uri = resultUri;
                        }
                    } else {
                        uri = resultUri;
                        elapsed = 0L;
                        inserted = false;
                    }
                    if (inserted && (verbose || error != null)) {
                        builder.append(" in ");
                        builder.append(elapsed);
                        builder.append("ms");
                        if (rowId >= 0L) {
                            builder.append("(id=");
                            builder.append(rowId);
                            builder.append(')');
                        }
                        if (isVerbose() && uri != null) {
                            builder.append(": ");
                            builder.append(uri);
                        }
                    }
                }
                if (verbose || error != null) {
                    this.logResult(builder, uri != null, error);
                }
            }
        }
        return uri;
    }

    /**
     * Updates data. Status entries are written through statusStore, with two entries handled
     * specially. Items in the logged set are not updated at all: each call appends a row to the
     * log table of item 109, notifies the service, and returns 1 when the row was inserted. Other
     * items with a table name run a plain SQL update with the caller's selection; unknown items
     * return 0.
     */
    private int updateData(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count;
        if (uri == null) {
            count = 0;
        } else {
            new Date();
            // All changes, including the seqNo and category added for logged items, go to this
            // copy, so the caller's values stay unchanged.
            ContentValues valuesCopy = new ContentValues(values);
            boolean verbose = isDebugEnabled() || isVerbose();
            Enum entry = this.statusStore.findEntry(uri, null, false);
            if (entry != null) {
                synchronized (this.dbLock) {
                    long startTime = SystemClock.elapsedRealtime();
                    ContentValues updateValues;
                    switch ((DataSettingKey) entry) {
                        // A parseable request (true/false or 0/1 under the entry's own name) sends
                        // event 6 and replaces the caller's values with a counter entry. Its data
                        // becomes '+' or '-' followed by the stored counter's magnitude plus one,
                        // and its time is the start uptime. For a stored -4 and a true request,
                        // data becomes "+5". An unparseable request writes the caller's values as
                        // given.
                        case BLOCK_DATA_UNTIL_USER_CONFIRM: {
                            Boolean request;
                            try {
                                // A non-numeric value other than true or false throws inside
                                // parseBooleanValue and is treated as no request.
                                request = this.parseBooleanValue(entry, values);
                            } catch (Throwable t) {
                                request = null;
                            }
                            if (request != null) {
                                // Event 6 is sent before the counter is read, and its start
                                // failure becomes the first recorded error.
                                Throwable error = this.handleRequest(6, null, null);
                                ContentValues blockValues = new ContentValues();
                                Long counter = null;
                                String value = null;
                                StringBuilder builder = new StringBuilder();
                                builder.append(entry);
                                long readTime = SystemClock.elapsedRealtime();
                                try {
                                    DbStatusStore record = new DbStatusStore(this.statusStore, "status", entry, "MdProvGlob");
                                    if (!record.load(this.databaseHelper)) {
                                        builder.append(" fail");
                                        if (error == null) {
                                            error = record.getError();
                                        }
                                    } else {
                                        value = record.getValue();
                                        counter = record.getLong();
                                        readTime = SystemClock.elapsedRealtime() - readTime;
                                    }
                                } catch (Throwable t) {
                                    if (error == null) {
                                        error = t;
                                    }
                                }
                                if (isVerbose() || error != null) {
                                    if (value != null || error == null) {
                                        builder.append(' ');
                                        if (value != null) {
                                            builder.append('[');
                                            builder.append(value);
                                            builder.append(']');
                                        } else {
                                            builder.append((Object) null);
                                        }
                                    }
                                    builder.append(" (");
                                    builder.append(readTime);
                                    builder.append("ms) have ");
                                    builder.append(request.booleanValue() ? "request" : "cancel");
                                    Log.d("MdProvGlob", builder.toString(), error);
                                }
                                // A missing counter counts as 0, so the first request writes "+1"
                                // or "-1".
                                Long next = Math.abs((counter == null ? Long.valueOf(0L) : counter).longValue()) + 1L;
                                blockValues.put("data",
                                        new StringBuilder().append(request.booleanValue() ? '+' : '-').append(next)
                                                .toString());
                                blockValues.put("time", Long.toString(startTime));
                                updateValues = blockValues;
                                break;
                            }
                            updateValues = valuesCopy;
                            break;
                        }
                        // Clearing the cache makes the next data-state read go back to the
                        // renewing record.
                        case RENEWING_DATA_SETTING:
                            this.cachedDataSetting = null;
                            updateValues = valuesCopy;
                            break;
                        default:
                            updateValues = valuesCopy;
                            break;
                    }
                    // Every status entry, special or not, ends in the same store update with the
                    // chosen values.
                    count = this.statusStore.update2(this.databaseHelper, entry, updateValues, selection, selectionArgs, true, true);
                }
            } else {
                ContentValues updateValues = valuesCopy;
                Throwable queryError = null;
                StringBuilder builder = new StringBuilder();
                int item = this.describeItem(uri, "update", builder);
                boolean logIt;
                int updated;
                Throwable error;
                synchronized (this.dbLock) {
                    SystemClock.elapsedRealtime();
                    boolean updateTable;
                    Throwable pendingError;
                    int inserted;
                    String table;
                    switch (item) {
                        // Logged items: each call inserts one row into the log table and returns 1
                        // on success, instead of updating a table of its own.
                        case 104:
                        case 106:
                        case 108:
                        case 110:
                        case 112:
                        case 114:
                        case 117:
                        case 118:
                        case 119:
                        case 120:
                        case 124: {
                            String logTable = MobileDataDatabase.getModeName(109);
                            String privilege = this.getStringValue(updateValues, "privilege");
                            long seqQueryTime;
                            Throwable seqError;
                            // First use seeds the counter from the highest stored seqNo plus one,
                            // or 1 for an empty table or a failed query; later calls just add one.
                            // In the log, E1 marks a failed query and E2 a failed read of its
                            // result.
                            if (this.nextSeqNo == null) {
                                SQLiteQueryBuilder queryBuilder = this.tableRegistry.newQueryBuilder(logTable, false);
                                long queryStart = SystemClock.elapsedRealtime();
                                Cursor seqCursor;
                                try {
                                    seqCursor = queryBuilder.query(this.databaseHelper.getReadableDatabase(), new String[]{"seqNo"}, null,
                                            null, null, null, "seqNo".concat(" DESC"), "1");
                                } catch (Throwable t) {
                                    builder.append(" E1");
                                    seqCursor = null;
                                    queryError = t;
                                }
                                if (seqCursor != null) {
                                    try {
                                        if (seqCursor.getCount() > 0 && seqCursor.moveToFirst()) {
                                            int columnIndex = seqCursor.getColumnIndex("seqNo");
                                            if (columnIndex >= 0 && !seqCursor.isNull(columnIndex)) {
                                                this.nextSeqNo = seqCursor.getLong(columnIndex) + 1L;
                                            }
                                        }
                                    } catch (Throwable t) {
                                        builder.append(" E2");
                                        queryError = t;
                                    }
                                    try {
                                        seqCursor.close();
                                    } catch (Throwable t) {
                                    }
                                }
                                long queryElapsed = SystemClock.elapsedRealtime() - queryStart;
                                if (this.nextSeqNo == null) {
                                    this.nextSeqNo = 1L;
                                }
                                seqQueryTime = queryElapsed;
                                seqError = queryError;
                            } else {
                                this.nextSeqNo = this.nextSeqNo + 1L;
                                seqQueryTime = 0L;
                                seqError = null;
                            }
                            Long completedIndex = null;
                            long indexStart = SystemClock.elapsedRealtime();
                            try {
                                // Reads the completed-request index from the status table. E3
                                // marks a failed load and E4 an exception, and the first error is
                                // kept.
                                DbStatusStore record = new DbStatusStore(this.statusStore, "status", DataSettingKey.SETTING_REQ_COMPL_IDX, "MdProvGlob");
                                if (record.load(this.databaseHelper)) {
                                    completedIndex = record.getLong();
                                } else {
                                    builder.append(" E3");
                                    if (seqError == null) {
                                        seqError = record.getError();
                                    }
                                }
                                pendingError = seqError;
                            } catch (Throwable t) {
                                builder.append(" E4");
                                if (seqError == null) {
                                    pendingError = t;
                                } else {
                                    pendingError = seqError;
                                }
                            }
                            long indexTime = SystemClock.elapsedRealtime() - indexStart;
                            long seqNo = this.nextSeqNo;
                            // If the index has caught up with or passed the new number, numbering
                            // jumps past it and the row uses the jumped value. With nextSeqNo 5
                            // and index 9, the log shows " W9>5" and the row gets seqNo 10.
                            if (completedIndex != null && completedIndex >= seqNo) {
                                builder.append(" W");
                                builder.append(completedIndex);
                                builder.append('>');
                                builder.append(seqNo);
                                this.nextSeqNo = completedIndex + 1L;
                            }
                            long rowId = -1L;
                            long insertTime = 0L;
                            if (seqNo >= 0L) {
                                updateValues.put("seqNo", this.nextSeqNo);
                                // The category column records, by table name, which item the
                                // update was for.
                                updateValues.put("category", MobileDataDatabase.getModeName(item));
                                // Only these keys reach the service, and valuesToBundle copies
                                // only the String and Long values among them.
                                ArrayList<String> keys = new ArrayList<>();
                                keys.add("seqNo");
                                keys.add("date");
                                keys.add("time");
                                keys.add("pid");
                                keys.add("uid");
                                keys.add("pkg");
                                keys.add("user");
                                keys.add("permission");
                                keys.add("privilege");
                                keys.add("category");
                                keys.add("slot");
                                keys.add("hwSlot");
                                keys.add("phoneType");
                                keys.add("value");
                                keys.add("uiGrayOut");
                                keys.add("uiHide");
                                Bundle bundle = this.valuesToBundle(updateValues, keys);
                                SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
                                long insertStart = SystemClock.elapsedRealtime();
                                try {
                                    pendingError = this.tableRegistry.repairTable(db, logTable, builder, pendingError);
                                    rowId = db.insert(logTable, null, updateValues);
                                    insertTime = SystemClock.elapsedRealtime() - insertStart;
                                } catch (Throwable t) {
                                    pendingError = t;
                                    insertTime = SystemClock.elapsedRealtime() - insertStart;
                                }
                                // After a successful insert the service gets event 4 with the
                                // bundle, and the start result replaces any earlier error.
                                if (rowId >= 0L) {
                                    pendingError = this.handleRequest(4, null, bundle);
                                    inserted = 1;
                                } else {
                                    inserted = 0;
                                }
                            } else {
                                inserted = 0;
                            }
                            // A successful item-104 log row that carries a privilege value also
                            // updates cachedDataSetting from the first character of its value.
                            if (inserted > 0 && privilege != null && item == 104) {
                                this.applyGlobalValue(updateValues);
                            }
                            Long uid = this.getLongValue(updateValues, "uid");
                            Long pid = this.getLongValue(updateValues, "pid");
                            if (uid != null || pid != null) {
                                builder.append(" from ");
                                if (uid != null) {
                                    builder.append(uid);
                                } else {
                                    builder.append('-');
                                }
                                builder.append('/');
                                if (pid != null) {
                                    builder.append(pid);
                                } else {
                                    builder.append('-');
                                }
                            }
                            // Timing reads as seq-query + index-read + insert milliseconds, for
                            // example " in 3+1+2ms"; a zero seq-query or insert time is left out.
                            builder.append(" in ");
                            if (seqQueryTime != 0L) {
                                builder.append(seqQueryTime);
                                builder.append('+');
                            }
                            builder.append(indexTime);
                            builder.append('+');
                            if (insertTime != 0L) {
                                builder.append(insertTime);
                            }
                            builder.append("ms");
                            if (rowId >= 0L) {
                                builder.append("(id=");
                                builder.append(rowId);
                                builder.append(')');
                            }
                            updateTable = false;
                            logIt = true;
                            table = logTable;
                            break;
                        }
                        // Other items: a plain update of their table, logged only when verbose.
                        default: {
                            table = MobileDataDatabase.getModeName(item);
                            updateTable = !TextUtils.isEmpty(table);
                            pendingError = null;
                            inserted = 0;
                            logIt = verbose;
                            break;
                        }
                    }
                    long updateTime;
                    boolean updatedTable;
                    // Only the default path reaches here. A table repair problem is logged as the
                    // error, but the update still runs and its row count is returned.
                    if (updateTable) {
                        int rows = inserted;
                        SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
                        long updateStart = SystemClock.elapsedRealtime();
                        Throwable updateError;
                        try {
                            Throwable repairError = this.tableRegistry.repairTable(db, table, builder, pendingError);
                            rows = db.update(table, updateValues, selection, selectionArgs);
                            updateTime = SystemClock.elapsedRealtime() - updateStart;
                            updatedTable = true;
                            updateError = repairError;
                        } catch (Throwable t) {
                            updateTime = SystemClock.elapsedRealtime() - updateStart;
                            updateError = t;
                            updatedTable = false;
                        }
                        updated = rows;
                        error = updateError;
                    } else {
                        updatedTable = false;
                        updated = inserted;
                        error = pendingError;
                        updateTime = 0L;
                    }
                    if (updatedTable && (logIt || error != null)) {
                        builder.append(" update in ");
                        builder.append(updateTime);
                        builder.append("ms");
                        if (-1L >= 0L) {
                            builder.append("(id=");
                            builder.append(-1L);
                            builder.append(')');
                        } else if (updated > 0) {
                            builder.append("(cnt=");
                            builder.append(updated);
                            builder.append(')');
                        }
                    }
                }
                // Logged items always write their line; success means at least one row.
                if (logIt || error != null) {
                    this.logResult(builder, updated > 0, error);
                }
                count = updated;
            }
        }
        return count;
    }

    /**
     * Removes data and returns the row count. Status entries go through statusStore. Item 101
     * counts as a disconnect event for handleConnectionChange and returns 0. Other items with a
     * table name delete with the caller's selection, and unknown items return 0.
     */
    private int deleteData(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        if (uri != null) {
            boolean verbose = isDebugEnabled() || isVerbose();
            Enum entry = this.statusStore.findEntry(uri, null, false);
            if (entry != null) {
                synchronized (this.dbLock) {
                    switch ((DataSettingKey) entry) {
                        // Removing the renewing record also drops the cached value, so the next
                        // read consults the database.
                        case RENEWING_DATA_SETTING:
                            this.cachedDataSetting = null;
                            break;
                        default:
                            break;
                    }
                    count = this.statusStore.delete(this.databaseHelper, entry, selection, selectionArgs, true);
                }
            } else {
                StringBuilder builder = new StringBuilder();
                int item = this.describeItem(uri, "remove", builder);
                Throwable error;
                synchronized (this.dbLock) {
                    String table;
                    boolean deleteTable;
                    switch (item) {
                        case 101:
                            // No values are passed for a disconnect, so only the backoff state
                            // changes; logging then follows retryFlag.
                            error = this.handleConnectionChange(uri.getLastPathSegment(), false, null, builder, verbose);
                            verbose = this.retryFlag;
                            table = null;
                            deleteTable = false;
                            break;
                        default:
                            table = MobileDataDatabase.getModeName(item);
                            deleteTable = !TextUtils.isEmpty(table);
                            error = null;
                            break;
                    }
                    long elapsed;
                    boolean deleted;
                    if (deleteTable) {
                        SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
                        elapsed = SystemClock.elapsedRealtime();
                        try {
                            count = db.delete(table, selection, selectionArgs);
                            elapsed = SystemClock.elapsedRealtime() - elapsed;
                            deleted = true;
                        } catch (Throwable t) {
                            error = t;
                            deleted = false;
                        }
                    } else {
                        elapsed = 0L;
                        deleted = false;
                        count = 0;
                    }
                    if (deleted && (verbose || error != null)) {
                        builder.append(" in ");
                        builder.append(elapsed);
                        builder.append("ms");
                        if (count > 0) {
                            builder.append("(cnt=");
                            builder.append(count);
                            builder.append(')');
                        }
                    }
                }
                if (verbose || error != null) {
                    this.logResult(builder, count > 0, error);
                }
            }
        }
        return count;
    }

    /**
     * Writes a diagnostic dump. Callers other than this process must hold android.permission.DUMP,
     * checked against PERMISSION_GRANTED (0). The dump lists each setting enum from logBuffer with
     * its stored value and time, then every row of the log table of item 109, one line per row.
     */
    private void dumpLog(PrintWriter writer) {
        if (writer != null) {
            int callingUid = Binder.getCallingUid();
            if (callingUid != android.os.Process.myUid()
                    && this.getContext().checkCallingOrSelfPermission("android.permission.DUMP") != 0) {
                writer.println("Permission Denial: can't dump log from from pid=" + Binder.getCallingPid() + ", uid="
                        + callingUid);
            } else {
                Enum[] settings = this.logBuffer.filterEnums(true, false);
                long now = SystemClock.elapsedRealtime();
                writer.println(SECTION_ID + " (current time=" + now + ")");
                if (settings != null) {
                    // Settings are read under dbLock, so no update interleaves with these status
                    // reads.
                    synchronized (this.dbLock) {
                        for (Enum setting : settings) {
                            this.dumpSetting(writer, setting, now);
                        }
                    }
                }
                writer.println("");
                String table = MobileDataDatabase.getModeName(109);
                writer.println(" ----[" + table + "]----");
                SQLiteQueryBuilder queryBuilder = this.tableRegistry.newQueryBuilder(table, false);
                Cursor cursor = null;
                try {
                    // A failed query is ignored and the table section stays empty under its
                    // header.
                    cursor = queryBuilder.query(this.databaseHelper.getReadableDatabase(), null, null, null, null, null, null, null);
                } catch (Throwable t) {
                }
                if (cursor != null) {
                    StringBuilder line = null;
                    try {
                        // Column indexes are looked up once. A missing column comes back negative
                        // and prints as '_' or '-' in every row.
                        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                            int seqNoIndex = cursor.getColumnIndex("seqNo");
                            int dateIndex = cursor.getColumnIndex("date");
                            int timeIndex = cursor.getColumnIndex("time");
                            int pidIndex = cursor.getColumnIndex("pid");
                            int uidIndex = cursor.getColumnIndex("uid");
                            cursor.getColumnIndex("user");
                            cursor.getColumnIndex("permission");
                            int pkgIndex = cursor.getColumnIndex("pkg");
                            cursor.getColumnIndex("privilege");
                            int categoryIndex = cursor.getColumnIndex("category");
                            int slotIndex = cursor.getColumnIndex("slot");
                            int hwSlotIndex = cursor.getColumnIndex("hwSlot");
                            int phoneTypeIndex = cursor.getColumnIndex("phoneType");
                            int valueIndex = cursor.getColumnIndex("value");
                            int grayOutIndex = cursor.getColumnIndex("uiGrayOut");
                            int hideIndex = cursor.getColumnIndex("uiHide");
                            // Each row prints as seqNo
                            // category(slot/hwSlot/phoneType)=[value][grayOut][hide] from
                            // pid/uid/pkg date, time offset. Absent columns print '_', and null
                            // cells print '-'.
                            do {
                                line = new StringBuilder();
                                if (seqNoIndex >= 0 && !cursor.isNull(seqNoIndex)) {
                                    line.append(cursor.getLong(seqNoIndex));
                                } else {
                                    line.append('-');
                                }
                                line.append(' ');
                                line.append(this.columnText(cursor, categoryIndex));
                                if (slotIndex >= 0 || hwSlotIndex >= 0 || phoneTypeIndex >= 0) {
                                    line.append('(');
                                    if (slotIndex >= 0) {
                                        if (cursor.isNull(slotIndex)) {
                                            line.append('-');
                                        } else {
                                            line.append(cursor.getLong(slotIndex));
                                        }
                                    }
                                    line.append('/');
                                    if (hwSlotIndex >= 0) {
                                        if (cursor.isNull(hwSlotIndex)) {
                                            line.append('-');
                                        } else {
                                            line.append(cursor.getLong(hwSlotIndex));
                                        }
                                    }
                                    line.append('/');
                                    if (phoneTypeIndex >= 0) {
                                        if (cursor.isNull(phoneTypeIndex)) {
                                            line.append('-');
                                        } else {
                                            line.append(cursor.getLong(phoneTypeIndex));
                                        }
                                    }
                                    line.append(')');
                                }
                                if (valueIndex >= 0 || grayOutIndex >= 0 || hideIndex >= 0) {
                                    line.append('=');
                                    line.append(this.columnText(cursor, valueIndex));
                                    line.append(this.columnText(cursor, grayOutIndex));
                                    line.append(this.columnText(cursor, hideIndex));
                                }
                                line.append(" from ");
                                if (pidIndex >= 0 && !cursor.isNull(pidIndex)) {
                                    line.append(cursor.getLong(pidIndex));
                                } else {
                                    line.append('-');
                                }
                                line.append('/');
                                if (uidIndex >= 0 && !cursor.isNull(uidIndex)) {
                                    line.append(cursor.getLong(uidIndex));
                                } else {
                                    line.append('-');
                                }
                                if (pkgIndex >= 0) {
                                    String pkg = cursor.getString(pkgIndex);
                                    if (pkg != null) {
                                        line.append('/');
                                        line.append(pkg);
                                    }
                                }
                                if (dateIndex >= 0 && !cursor.isNull(dateIndex)) {
                                    line.append(' ');
                                    line.append(cursor.getString(dateIndex));
                                }
                                if (timeIndex >= 0 && !cursor.isNull(timeIndex)) {
                                    line.append(", ");
                                    line.append(this.formatOffset(cursor.getLong(timeIndex), now));
                                }
                                writer.println(line.toString());
                                line = null;
                            } while (cursor.moveToNext());
                        }
                    } catch (Throwable t) {
                    }
                    // print a partially built line if reading the row failed
                    if (line != null) {
                        writer.println(line.toString());
                    }
                    try {
                        cursor.close();
                    } catch (Throwable t) {
                    }
                }
            }
        }
    }

    /**
     * Appends "<action> item N" for a matched URI, or "<action> item unknown: <uri>" for a
     * negative match, and returns the match so callers can dispatch on it.
     */
    private int describeItem(Uri uri, String action, StringBuilder builder) {
        builder.append(action);
        builder.append(" item ");
        int item = this.tableRegistry.matchUri(uri);
        if (item >= 0) {
            builder.append(item);
        } else {
            builder.append("unknown: ");
            builder.append(uri);
        }
        return item;
    }

    /**
     * Reads a numeric parameter. An absent key returns null and logs nothing; a key with a null
     * value logs " -<label>"; a value logs " <label><text>" before parsing. For slot "1" the log
     * gains " s1" and 1 is returned. Non-numeric text is still logged but returns null.
     */
    private Long parseLongSlot(HashMap params, String key, StringBuilder builder, String label) {
        if (params != null && params.containsKey(key)) {
            String text = (String) params.get(key);
            builder.append(' ');
            if (text != null) {
                builder.append(label);
                builder.append(text);
                try {
                    return Long.valueOf(text);
                } catch (Throwable t) {
                    return null;
                }
            }
            builder.append('-');
            builder.append(label);
        }
        return null;
    }

    /**
     * Same rules as parseLongSlot, but the text is parsed as an Integer, so values beyond the int
     * range also return null.
     */
    private Integer parseIntSlot(HashMap params, String key, StringBuilder builder, String label) {
        if (params != null && params.containsKey(key)) {
            String text = (String) params.get(key);
            builder.append(' ');
            if (text != null) {
                builder.append(label);
                builder.append(text);
                try {
                    return Integer.valueOf(text);
                } catch (Throwable t) {
                    return null;
                }
            }
            builder.append('-');
            builder.append(label);
        }
        return null;
    }

    /**
     * Warning level when the operation produced something despite an error, error level when it
     * failed, debug otherwise; a null builder writes nothing.
     */
    private void logResult(StringBuilder builder, boolean success, Throwable error) {
        if (builder != null) {
            if (error != null) {
                if (success) {
                    Log.w("MdProvGlob", builder.toString(), error);
                } else {
                    Log.e("MdProvGlob", builder.toString(), error);
                }
            } else {
                Log.d("MdProvGlob", builder.toString());
            }
        }
    }

    private Cursor buildSingleValueCursor(String value, String[] columns, boolean withTime) {
        String[] row;
        if (columns == null) {
            if (withTime) {
                columns = new String[]{"data", "time"};
            } else {
                columns = new String[]{"data"};
            }
            row = withTime ? new String[]{value, null} : new String[]{value};
        } else if (columns != null && columns.length > 0) {
            row = new String[columns.length];
            Integer index = MobileDataUtils.indexOf("data", columns);
            if (index != null) {
                row[index.intValue()] = value;
            }
        } else {
            row = null;
            columns = null;
        }
        MatrixCursor cursor;
        if (row != null) {
            cursor = new MatrixCursor(columns);
            cursor.addRow(row);
        } else {
            cursor = null;
        }
        return cursor;
    }

    /**
     * Starts MobileDataService with an explicit intent carrying the event number and optional
     * brief text and Parcelable detail. A failure to start is returned, not thrown, so callers
     * decide whether it becomes the request's error.
     */
    private Throwable handleRequest(int event, String brief, Parcelable detail) {
        Context context = this.getContext();
        Intent intent = new Intent();
        intent.setAction("com.htc.mobiledata.intent.REQUEST");
        intent.setPackage(context.getPackageName());
        intent.setClass(context, MobileDataService.class);
        intent.putExtra("event", event);
        if (brief != null) {
            intent.putExtra("brief", brief);
        }
        if (detail != null) {
            intent.putExtra("detail", detail);
        }
        Throwable error = null;
        try {
            context.startService(intent);
        } catch (Throwable t) {
            error = t;
        }
        return error;
    }

    /**
     * Returns null for null values, a missing key, or a value whose conversion throws.
     */
    private Long getLongValue(ContentValues values, String key) {
        Long result = null;
        if (values != null) {
            try {
                result = values.getAsLong(key);
            } catch (Throwable t) {
            }
        }
        return result;
    }

    /**
     * Returns null for null values or a missing key; a conversion exception also yields null.
     */
    private String getStringValue(ContentValues values, String key) {
        String result = null;
        if (values != null) {
            try {
                result = values.getAsString(key);
            } catch (Throwable t) {
            }
        }
        return result;
    }

    /**
     * Copies the listed keys into a Bundle, but only String and Long values, so an Integer or
     * Boolean stored under a listed key is dropped without notice. Any exception discards the
     * whole bundle and returns null, which handleRequest then sends without detail.
     */
    private Bundle valuesToBundle(ContentValues values, ArrayList<String> keys) {
        Bundle bundle = new Bundle();
        Throwable error;
        try {
            for (String key : keys) {
                if (values.containsKey(key)) {
                    Object value = values.get(key);
                    if (value instanceof String) {
                        bundle.putString(key, (String) value);
                    }
                    if (value instanceof Long) {
                        bundle.putLong(key, (Long) value);
                    }
                }
            }
            error = null;
        } catch (Throwable t) {
            error = t;
        }
        if (error != null) {
            Log.d("MdProvGlob", "values to bundle failed ", error);
            bundle = null;
        }
        return bundle;
    }

    /**
     * Reads the value stored under the enum's name: "true" or "false" in any case, or else a
     * number where 0 is false and 1 true; other numbers give null. The long is narrowed with
     * intValue before the switch, so 4294967297 (2^32 + 1) also reads as true. Non-numeric text
     * throws NumberFormatException to the caller. Null or empty text gives null.
     */
    private Boolean parseBooleanValue(Enum key, ContentValues values) {
        Boolean result = null;
        if (values != null) {
            String text = values.getAsString(key.name());
            if (!TextUtils.isEmpty(text)) {
                if (text.equalsIgnoreCase(Boolean.FALSE.toString())) {
                    result = Boolean.FALSE;
                } else if (text.equalsIgnoreCase(Boolean.TRUE.toString())) {
                    result = Boolean.TRUE;
                }
                if (result == null) {
                    switch (Long.valueOf(text).intValue()) {
                        case 0:
                            result = Boolean.FALSE;
                            break;
                        case 1:
                            result = Boolean.TRUE;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Only a value starting with '0' or '1' changes the cache; anything else, including an empty
     * value, leaves it as it was.
     */
    private void applyGlobalValue(ContentValues values) {
        String value = this.getStringValue(values, "value");
        if (!TextUtils.isEmpty(value)) {
            char first = value.charAt(0);
            if (first == '0') {
                this.cachedDataSetting = Boolean.FALSE;
            } else if (first == '1') {
                this.cachedDataSetting = Boolean.TRUE;
            }
        }
    }

    /**
     * Returns the effective mobile-data state and appends the system and cached values as two
     * characters, such as "1-". The cache wins when set. Otherwise the renewing record decides: 2
     * or more means on and anything lower off, raising dataStateChanged when this disagrees with
     * the system value. A record whose resolved time is in the future, or at least 3000 ms old, is
     * cleared and ignored. Each caller holds dbLock because of that write; failures fall back to
     * the system value.
     */
    private Boolean appendDataState(StringBuilder builder) {
        this.dataStateChanged = false;
        Boolean enabled = MobileDataUtils.getMobileData(this.getContext());
        builder.append(this.boolToChar(enabled));
        builder.append(this.boolToChar(this.cachedDataSetting));
        if (this.cachedDataSetting != null) {
            enabled = this.cachedDataSetting;
        } else {
            try {
                DbStatusStore record = new DbStatusStore(this.statusStore, "status", DataSettingKey.RENEWING_DATA_SETTING, "MdProvGlob");
                if (record.load(this.databaseHelper)) {
                    Object resolved = ((StatusHolder) record).getResolved(false);
                    Long renewing = record.getLong();
                    if (renewing != null) {
                        builder.append(renewing);
                        if (resolved != null) {
                            builder.append('@');
                            if (resolved instanceof Long) {
                                builder.append('x');
                                long age = SystemClock.elapsedRealtime() - (Long) resolved;
                                // a renewing value older than 3s is stale
                                if (age < 0L) {
                                    builder.append('-');
                                    age = -age;
                                    renewing = null;
                                } else if (age >= 3000L) {
                                    renewing = null;
                                }
                                builder.append(Long.toHexString(age));
                            }
                        }
                        // Clearing writes null data and time back. A record whose resolved time is
                        // missing or not a Long is never treated as stale.
                        if (renewing == null) {
                            record.store(this.databaseHelper, (String) null, (Long) null);
                        } else {
                            // A renewing value of 2 recorded 1000 ms ago reads as on, and 1 reads
                            // as off; after 3000 ms either one is wiped instead.
                            boolean renewedOn = renewing >= 2L;
                            if (enabled == null || enabled.booleanValue() != renewedOn) {
                                this.dataStateChanged = true;
                            }
                            enabled = renewedOn;
                        }
                    }
                }
            } catch (Throwable t) {
            }
        }
        return enabled;
    }

    /**
     * Time 4096 and now 5000 give "x1000 (offset=-904)".
     */
    private String formatOffset(long time, long now) {
        return "x" + Long.toHexString(time) + " (offset=" + (time - now) + ")";
    }

    /**
     * "_" marks a missing column, "-" a null cell, and "[v]" a value.
     */
    private String columnText(Cursor cursor, int index) {
        String text = "_";
        if (index >= 0) {
            String value = cursor.getString(index);
            text = value != null ? "[" + value + "]" : "-";
        }
        return text;
    }

    /**
     * Prints one line per setting as NAME [value] followed by its time, either a Date as text or a
     * Long through formatOffset; a record with neither value nor time prints nothing. Load
     * failures are returned with reflective wrappers removed, and printed only in verbose mode.
     */
    private Throwable dumpSetting(PrintWriter writer, Enum setting, long now) {
        Throwable error = null;
        if (setting != null) {
            StringBuilder builder = new StringBuilder();
            builder.append(setting.name());
            builder.append(' ');
            try {
                DbStatusStore record = new DbStatusStore(this.statusStore, "status", setting, "MdProvGlob");
                if (record.load(this.databaseHelper)) {
                    String value = record.getValue();
                    Object resolved = ((StatusHolder) record).getResolved(false);
                    if (value != null || resolved != null) {
                        if (value != null) {
                            builder.append('[');
                            builder.append(value);
                            builder.append(']');
                        } else {
                            builder.append("NULL");
                        }
                        if (resolved != null) {
                            builder.append(' ');
                            if (resolved instanceof Date) {
                                builder.append((Date) resolved);
                            } else if (resolved instanceof Long) {
                                builder.append(this.formatOffset(((Long) resolved).longValue(), now));
                            } else {
                                builder.append("...");
                            }
                        }
                        writer.println(builder.toString());
                    }
                    error = null;
                } else {
                    error = record.getError();
                }
            } catch (Throwable t) {
                error = ReflectionHelper.unwrapThrowable(t);
            }
            if (error != null && isVerbose()) {
                writer.println(builder.append(error).toString());
            }
        }
        return error;
    }

    /**
     * Returns the stored grayout bits with bit 0 set to match airplane mode. Stored 6 with
     * airplane on gives 7, and stored 7 with airplane off gives 6. An unknown airplane state keeps
     * the stored value, and a missing or failed read starts from 0. The read error goes to
     * lastError for the caller, and the log gains ", gry<value>.<airplane>" plus the record's age.
     */
    private long readGrayoutState(StringBuilder builder) {
        Long grayout = null;
        this.lastError = null;
        Object resolved = null;
        try {
            DbStatusStore record = new DbStatusStore(this.statusStore, "status", DataSettingKey.GRAYOUT_DATA_SETTING, "MdProvGlob");
            if (record.load(this.databaseHelper)) {
                resolved = ((StatusHolder) record).getResolved(false);
                grayout = record.getLong();
            } else {
                this.lastError = record.getError();
                resolved = null;
            }
        } catch (Throwable t) {
            this.lastError = t;
            grayout = null;
        }
        Boolean airplaneMode = MobileDataUtils.getAirplaneMode(this.getContext());
        if (builder != null) {
            builder.append(", gry");
            if (this.lastError == null) {
                if (grayout != null) {
                    builder.append(grayout);
                } else {
                    builder.append('-');
                }
            }
            builder.append('.');
            builder.append(this.boolToChar(airplaneMode));
            if (this.lastError == null && resolved != null) {
                builder.append('@');
                if (resolved instanceof Long) {
                    builder.append('x');
                    long age = SystemClock.elapsedRealtime() - (Long) resolved;
                    if (age < 0L) {
                        builder.append('-');
                        age = -age;
                    }
                    builder.append(Long.toHexString(age));
                }
            }
        }
        long state;
        if (grayout != null) {
            state = grayout;
        } else {
            state = 0L;
        }
        // bit 0 follows the airplane mode when it is known
        if (airplaneMode != null) {
            state &= ~1L;
            if (airplaneMode) {
                state |= 1L;
            }
        }
        return state;
    }

    /**
     * Handles a data-connection broadcast reported as an insert (connected) or a delete. The
     * action must match one of four names. For the first two, when values are given, APN details
     * are compared with the last report for that APN type, and a change sends event 40. Then the
     * backoff state decides whether to forward event 15 to the service. Returns the error from
     * starting that service, or null when nothing was sent.
     */
    private Throwable handleConnectionChange(String action, boolean connected, ContentValues values, StringBuilder builder, boolean verbose) {
        this.retryFlag = verbose;
        Throwable error;
        if (!TextUtils.isEmpty(action)) {
            Integer event = null;
            if (this.telephonyActions == null) {
                this.telephonyActions = new String[]{MobileDataUtils.readStaticString("com.android.internal.telephony.TelephonyIntents",
                        "ACTION_ANY_DATA_CONNECTION_STATE_CHANGED"),
                        MobileDataUtils.readStaticString("android.telephony.TelephonyManager", "ACTION_PRECISE_DATA_CONNECTION_STATE_CHANGED"),
                        "android.net.conn.CONNECTIVITY_CHANGE", "com.htc.mobiledata.FAKE_ANY_DATA"};
            }
            Integer actionIndex = MobileDataUtils.indexOf(action, this.telephonyActions);
            if (actionIndex != null) {
                if (values != null && actionIndex.intValue() < 2) {
                    if (this.apnStates == null) {
                        this.apnStates = new HashMap<>();
                    }
                    // SimIdentity fields are used as they stand: plmn holds the APN type, imsi the
                    // APN, iccId the state name and subscriptionId the event time.
                    SimIdentity state = new SimIdentity();
                    if (this.apnTypeKey == null) {
                        this.apnTypeKey = MobileDataUtils.readStaticString("com.android.internal.telephony.PhoneConstants", "DATA_APN_TYPE_KEY");
                        if (this.apnTypeKey == null) {
                            this.apnTypeKey = "apnType";
                        }
                    }
                    if (this.apnTypeKey != null && values.containsKey(this.apnTypeKey)) {
                        state.plmn = values.getAsString(this.apnTypeKey);
                        if (this.apnTypeAll == null) {
                            this.apnTypeAll = MobileDataUtils.readStaticString("com.android.internal.telephony.PhoneConstants", "APN_TYPE_ALL");
                            if (this.apnTypeAll == null) {
                                this.apnTypeAll = "*";
                            }
                        }
                        if (!TextUtils.isEmpty(state.plmn) && TextUtils.equals(state.plmn, this.apnTypeAll)) {
                        }
                    }
                    if (this.apnKey == null) {
                        this.apnKey = MobileDataUtils.readStaticString("com.android.internal.telephony.PhoneConstants", "DATA_APN_KEY");
                        if (this.apnKey == null) {
                            this.apnKey = "apn";
                        }
                    }
                    if (this.apnKey != null && values.containsKey(this.apnKey)) {
                        state.imsi = values.getAsString(this.apnKey);
                    }
                    if (this.stateKey == null) {
                        this.stateKey = MobileDataUtils.readStaticString("com.android.internal.telephony.PhoneConstants", "STATE_KEY");
                        if (this.stateKey == null) {
                            this.stateKey = "state";
                        }
                    }
                    if (this.stateKey != null && values.containsKey(this.stateKey)) {
                        // The first action carries the state as text. The second carries a number,
                        // mapped as 1 to CONNECTING, 2 to CONNECTED, 3 to SUSPENDED, and anything
                        // else to DISCONNECTED.
                        if (actionIndex.intValue() == 0) {
                            state.iccId = values.getAsString(this.stateKey);
                        } else {
                            String stateName = "DISCONNECTED";
                            switch (values.getAsInteger(this.stateKey)) {
                                case 1:
                                    stateName = "CONNECTING";
                                    break;
                                case 2:
                                    stateName = "CONNECTED";
                                    break;
                                case 3:
                                    stateName = "SUSPENDED";
                                    break;
                                default:
                                    break;
                            }
                            state.iccId = stateName;
                        }
                    }
                    if (values.containsKey("time")) {
                        state.subscriptionId = values.getAsLong("time");
                    }
                    // Entries are keyed by APN type. A new type is stored as is; a known one has
                    // its other details overwritten in place. A report that equalsKey accepts as
                    // the same sends nothing.
                    SimIdentity previous = this.apnStates.get(state.plmn);
                    if (previous == null || !previous.equalsKey(state)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("state", state.iccId);
                        bundle.putString("apnType", state.plmn);
                        bundle.putString("apn", state.imsi);
                        if (state.subscriptionId != null) {
                            bundle.putLong("time", state.subscriptionId);
                        }
                        this.handleRequest(40, null, bundle);
                        if (previous == null) {
                            this.apnStates.put(state.plmn, state);
                        } else {
                            previous.imsi = state.imsi;
                            previous.iccId = state.iccId;
                            previous.subscriptionId = state.subscriptionId;
                        }
                    }
                }
                // Connect events: the first from idle (level 0) is forwarded at once and sets
                // level 1. Later ones are counted, and forwarded only when the level is 1 or the
                // delay for the current uptime has passed; each forward raises the level. Example
                // at uptime 50000 ms: an event at 50100 is forwarded at once (level 2); one at
                // 50200 is held, logging "(1:g2p1)"; one at 50700 passes the 400 ms delay and logs
                // "(1:g3d2)".
                long now = SystemClock.elapsedRealtime();
                if (connected) {
                    if (this.backoffLevel <= 0) {
                        this.backoffLevel = 1;
                        this.retryCount = 0;
                        this.lastRetryTime = now;
                        event = 15;
                    } else {
                        int dropped = 0;
                        this.retryCount++;
                        int step;
                        for (step = 0; step < BACKOFF_THRESHOLDS.length && now > BACKOFF_THRESHOLDS[step]; step++) {
                        }
                        if (step >= BACKOFF_THRESHOLDS.length) {
                            step = BACKOFF_THRESHOLDS.length - 1;
                        }
                        // The delay applies only from level 2 upward; at level 1 the next connect
                        // event is always forwarded.
                        if (this.backoffLevel <= 1 || now - this.lastRetryTime >= BACKOFF_DELAYS[step]) {
                            this.backoffLevel++;
                            dropped = this.retryCount;
                            this.retryCount = 0;
                            this.lastRetryTime = now;
                            event = 15;
                            // This overwrites the caller's verbose choice: at level 2 the line is
                            // not logged even when debugging, unless an error occurs, while above
                            // level 2 it always is.
                            this.retryFlag = this.backoffLevel > 2;
                        }
                        builder.append(" (");
                        builder.append(step);
                        builder.append(":g");
                        builder.append(this.backoffLevel);
                        if (dropped > 0) {
                            builder.append('d');
                            builder.append(dropped);
                        } else {
                            builder.append('p');
                            builder.append(this.retryCount);
                        }
                        builder.append(')');
                    }
                } else {
                    // Disconnect events: if connect events are being held, one event 15 is sent to
                    // flush them and logging is forced. The log shows "p<level>", "d<n>" for the n
                    // events held beyond the first, and the time since the last forward when the
                    // level was active. With nothing held, a level above 1 drops to 1 (logged as
                    // "p1i<level-1>") and level 1 or below drops to 0, so two quiet disconnects
                    // return to idle.
                    builder.append(" (");
                    if (this.retryCount > 0) {
                        boolean wasActive = true;
                        if (this.backoffLevel <= 0) {
                            this.backoffLevel = 1;
                            wasActive = false;
                        }
                        builder.append('p');
                        builder.append(this.backoffLevel);
                        int dropped = this.retryCount - 1;
                        this.retryCount = 0;
                        if (dropped > 0) {
                            builder.append('d');
                            builder.append(dropped);
                        }
                        if (wasActive) {
                            builder.append("in");
                            builder.append(now - this.lastRetryTime);
                        }
                        this.lastRetryTime = now;
                        event = 15;
                        this.retryFlag = true;
                    } else {
                        if (this.backoffLevel > 1) {
                            this.backoffLevel--;
                            if (this.backoffLevel > 0) {
                                builder.append("p1i");
                                builder.append(this.backoffLevel);
                                this.backoffLevel = 1;
                            }
                        } else {
                            this.backoffLevel = 0;
                        }
                        builder.append('e');
                        this.retryCount = 0;
                        this.lastRetryTime = 0L;
                    }
                    builder.append(')');
                }
            }
            // The log ends " for 15:<action>" when an event went out, or " for <action>"
            // otherwise; an unmatched action sends nothing.
            builder.append(" for ");
            if (event != null) {
                builder.append(event.intValue());
                builder.append(':');
                error = this.handleRequest(event.intValue(), action, null);
            } else {
                error = null;
            }
            builder.append(action);
        } else {
            error = null;
        }
        return error;
    }

    /**
     * True when the network type equals any of three mode constants read by reflection from the
     * telephony Phone class, the last spelled as it stands there; constants that cannot be read
     * are skipped.
     */
    private boolean isGlobalNtMode(int networkType) {
        boolean global = false;
        Integer mode = MobileDataUtils.readStaticInteger("com.android.internal.telephony.Phone", "NT_MODE_GLOBAL");
        if (mode != null && mode.intValue() == networkType) {
            global = true;
        }
        if (!global) {
            Integer lteMode = MobileDataUtils.readStaticInteger("com.android.internal.telephony.Phone", "NT_MODE_LTE_CDMA_EVDO_GSM_WCDMA");
            if (lteMode != null && lteMode.intValue() == networkType) {
                global = true;
            }
        }
        if (!global) {
            Integer lteMode = MobileDataUtils.readStaticInteger("com.android.internal.telephony.Phone", "NT_MODE_LTE_CMDA_EVDO_GSM_WCDMA");
            if (lteMode != null && lteMode.intValue() == networkType) {
                return true;
            }
        }
        return global;
    }

    /**
     * Overlays a bit string on defaults position by position: a '0' or '1' in value wins;
     * otherwise the default's character is used if it is '0' or '1', and '-' if not. The result is
     * as long as the longer input. Defaults "10" with value "0x1" give "001". An empty value gives
     * the defaults back, a null value returns defaults, and null defaults return value unchanged.
     */
    private String mergeBits(String defaults, String value) {
        if (value != null) {
            if (defaults != null) {
                StringBuilder builder = new StringBuilder();
                int defaultsLength = defaults.length();
                int valueLength = value.length();
                int max = Math.max(defaultsLength, valueLength);
                for (int index = 0; index < max; index++) {
                    boolean taken;
                    if (index < valueLength) {
                        char bit = value.charAt(index);
                        if (bit == '0' || bit == '1') {
                            builder.append(bit);
                            taken = true;
                        } else {
                            taken = false;
                        }
                    } else {
                        taken = false;
                    }
                    if (!taken) {
                        char bit;
                        if (index < defaultsLength) {
                            bit = defaults.charAt(index);
                            if (bit != '0' && bit != '1') {
                                bit = '-';
                            }
                        } else {
                            bit = '-';
                        }
                        builder.append(bit);
                    }
                }
                value = builder.toString();
            }
        } else {
            value = defaults;
        }
        return value;
    }

    /**
     * Builds a one-cell value cursor from a stored bit string merged over defaults. With warning
     * type 1, the phone and network types are logged first. A failed load keeps the defaults. An
     * exception also keeps them and is left in lastCursorError, which is reset at the start of
     * each call. Callers hold dbLock.
     */
    private Cursor buildSettingCursor(Enum setting, Boolean fromPhone, String defaults, String label, StringBuilder builder) {
        long startTime = SystemClock.elapsedRealtime();
        this.lastCursorError = null;
        String[] row = {defaults};
        switch (RoamingSettingTurnOnSettings.getRoamingSettingTurnOnWarningType()) {
            case 1: {
                Integer phoneType = MobileDataUtils.getPhoneType(this.getContext(), null);
                builder.append(" p");
                if (phoneType != null) {
                    builder.append(phoneType);
                } else {
                    builder.append('-');
                }
                Integer networkType = MobileDataUtils.getPreferredNetworkType(this.getContext(), null, Boolean.TRUE);
                builder.append("nt");
                if (networkType != null) {
                    builder.append(networkType);
                    break;
                }
                builder.append('-');
                break;
            }
            default:
                break;
        }
        try {
            DbStatusStore record = new DbStatusStore(this.statusStore, "status", setting, "MdProvGlob");
            if (record.load(this.databaseHelper)) {
                Object resolved = ((StatusHolder) record).getResolved(true);
                String value = record.getValue();
                builder.append(", ");
                builder.append(label);
                if (value != null) {
                    builder.append(':');
                    builder.append(value);
                    if (resolved != null) {
                        builder.append('@');
                        builder.append(resolved);
                    }
                }
                row[0] = this.mergeBits(row[0], value);
            }
        } catch (Throwable t) {
            this.lastCursorError = t;
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{"value"});
        cursor.addRow(row);
        builder.append(" in ");
        builder.append(SystemClock.elapsedRealtime() - startTime);
        builder.append("ms");
        if (cursor != null) {
            builder.append("(cnt=");
            builder.append(cursor.getCount());
            builder.append(')');
        }
        return cursor;
    }

    /**
     * Returns '1' for true, '0' for false and '-' for null, the encoding used throughout the log
     * lines.
     */
    private char boolToChar(Boolean value) {
        return value != null ? value.booleanValue() ? '1' : '0' : '-';
    }

    /**
     * Digits run together with no separator, so {1, 0, null} prints as "10-".
     */
    private void appendLongs(StringBuilder builder, Long[] values) {
        if (values != null) {
            for (Long value : values) {
                if (value != null) {
                    builder.append(value.longValue());
                } else {
                    builder.append('-');
                }
            }
        }
    }

    /**
     * Prints the sign and then the hex magnitude, so -255 prints as "-ff". Long.MIN_VALUE stays
     * negative after negation and prints as "-8000000000000000".
     */
    private static void appendHexLong(StringBuilder builder, Long value) {
        if (builder != null) {
            if (value != null) {
                long number = value;
                if (number < 0L) {
                    builder.append('-');
                    number = -number;
                }
                builder.append(Long.toHexString(number));
            } else {
                builder.append('-');
            }
        }
    }

    /**
     * Always false, so every combined verbose check in this class depends on isDebugEnabled alone.
     */
    static final boolean isVerbose() {
        return false;
    }

    /**
     * Read on every call, so a change to the flag affects the next request.
     */
    static final boolean isDebugEnabled() {
        return DebugConfig.debugEnabled;
    }
}
