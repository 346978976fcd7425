/*
 * Content provider that decides, for each query, insert, update and delete, whether to serve the
 * request from a local status store, a local SQLite table or a remote global provider, or to
 * refuse it. Every call first asks the status store whether the URI names a status entry; the
 * filter then marks that entry as forwarded or as local and reachable only by this app's own uid.
 * Otherwise the URI is matched to a numeric mode id, and each id has its own caller checks (own
 * uid, phone or system uid, platform signature, named permissions) and feature gates. Allowed
 * requests are forwarded through a ProviderSession with the caller identity cleared, or run on a
 * local table named after the mode id. Successful writes broadcast a change notice, and inserts on
 * mode 101 pass broadcast actions to MobileDataService as numbered events. The shared lock object
 * guards the status store, local writes and the lazily cached values, and it must exist before
 * anything else runs, so init from onCreate comes first.
 */
package com.htc.mobiledata;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Process;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.UserManager;
import android.text.TextUtils;
import android.util.Log;

import com.htc.apputil.DateFormatter;
import com.htc.apputil.DbStatusStore;
import com.htc.apputil.DebugConfig;
import com.htc.apputil.IntentForwarder;
import com.htc.apputil.MultiUserHelper;
import com.htc.apputil.ProviderSession;
import com.htc.apputil.ProviderTable;
import com.htc.apputil.ReflectionHelper;
import com.htc.apputil.StatusHolder;
import com.htc.apputil.ModelTable;
import com.htc.mobiledata.providers.ColumnSelection;
import com.htc.mobiledata.providers.DataStateFilter;
import com.htc.mobiledata.providers.MobileDataDatabase;
import com.htc.mobiledata.providers.OmacpRecord;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Set;

/**
 * Every field below except the static tables is set in init, which onCreate calls, so no CRUD
 * method may run before onCreate has returned.
 */
public class MobileDataProvider extends ContentProvider {
    /**
     * Also used as the log tag for DbStatusStore and DateFormatter, and with "Hlp" appended as the
     * name given to the status store helper.
     */
    private static final String TAG = "MdProvider";

    // rows of {action, scheme, permission, user, type}; fake actions only when faking is enabled
    private static final String[][] customActions = {
        null,
        {"com.htc.intent.action.CUSTOMIZATION_CHANGE", null, "htc.permission.CUSTOMIZATION_CHANGE", null, null},
        {"com.htc.mobiledata.action.SettingsProvider", null, "com.htc.permission.APP_PLATFORM", null, null},
        {isFakeEnabled() ? "com.htc.mobiledata.FAKE_BOOTUP" : null, null, null, null, null},
        {isFakeEnabled() ? "com.htc.mobiledata.FAKE_OOBE_DONE" : null, null, null, null, null},
        {isFakeEnabled() ? "com.htc.mobiledata.FAKE_ROSIE_DONE" : null, null, null, null, null},
        {isFakeEnabled() ? "com.htc.mobiledata.FAKE_QUICK_BOOT" : null, null, null, null, null},
        {isFakeEnabled() ? "com.htc.mobiledata.FAKE_SERVICE_STATE" : null, null, null, null, null},
        {isFakeEnabled() ? "com.htc.mobiledata.FAKE_PHONE_TYPE" : null, null, null, null, null},
        {isFakeEnabled() ? "com.htc.mobiledata.FAKE_SIM_STATE" : null, null, null, null, null},
        {isFakeEnabled() ? "com.htc.mobiledata.FAKE_ANY_DATA" : null, null, null, null, null},
        {isFakeEnabled() ? "com.htc.mobiledata.FAKE" : null, null, null, null, null},
    };
    /**
     * Added to the actions cursor only on API level 21 and above; rows whose action is null,
     * including the leading null row, are skipped, so on this build the two isFakeEnabled rows
     * never appear.
     */
    private static final String[][] systemActions = {
        null,
        {"android.intent.action.AIRPLANE_MODE", null, null, null, null},
        {"android.intent.action.LOCALE_CHANGED", null, null, null, null},
        {"android.intent.action.PHONE_STATE", null, null, null, null},
        {"com.htc.mobiledata.action.MIP_ERROR", null, "com.htc.permission.APP_PLATFORM", null, null},
        {"android.net.conn.CONNECTIVITY_CHANGE", null, null, null, null},
        {"com.htc.mobiledata.action.TO_PHONE", null, "com.htc.permission.APP_PLATFORM", null, null},
        {isFakeEnabled() ? "com.htc.mobiledata.FAKE_OMADM_CUSTOMIZE" : null, null, null, null, null},
        {"com.htc.mobiledata.action.ERI_INFO", null, "com.htc.permission.APP_PLATFORM", null, null},
        {isFakeEnabled() ? "com.htc.mobiledata.FAKE_PCO_STATE_CHANGED" : null, null, null, null, null},
        {"com.htc.mobiledata.action.RESET_NETWORK_SETTINGS", null, "com.htc.permission.APP_PLATFORM", null, null},
        {"android.net.wifi.STATE_CHANGE", null, null, null, null},
    };
    // field names in android.telephony.TelephonyManager
    private static final String[] preciseConnectionActions = {
        null, "ACTION_PRECISE_DATA_CONNECTION_STATE_CHANGED"
    };
    // field names in com.android.internal.telephony.TelephonyIntents
    private static final String[] telephonyActions = {
        null, "ACTION_SERVICE_STATE_CHANGED", "ACTION_RADIO_TECHNOLOGY_CHANGED",
        "ACTION_SIM_STATE_CHANGED", "ACTION_SUBINFO_RECORD_UPDATED", "ACTION_DEFAULT_DATA_SUBSCRIPTION_CHANGED",
        "ACTION_ANY_DATA_CONNECTION_STATE_CHANGED"
    };
    // field names in android.content.Intent, registered for all users
    private static final String[] userActions = {
        null, "ACTION_USER_SWITCHED"
    };

    /**
     * Appended unchanged as {authority, path} rows after the mobile data and roaming paths; the
     * leading null row is skipped.
     */
    private static final String[][] settingsPaths = {
        null,
        {"settings", "system/".concat("slot0_is_checked")},
        {"settings", "system/".concat("slot1_is_checked")},
        {"settings", "system/".concat("slot2_is_checked")},
        {"settings", "system/".concat("prefer network")},
    };

    /**
     * Checked in order by stripPermissionPrefix against the original value, so at most one of them
     * can match a given string.
     */
    private static final String[] permissionPrefixes = {"android.permission", "com.htc.permission"};

    /**
     * Built in init as a ProviderConfig; it maps a URI to a status entry (findEntry) and reads,
     * updates and deletes entries through handler, and callers hold lock around it.
     */
    private ProviderTable statusStore;
    /**
     * Supplies the readable and writable databases used by the status store, the local mode tables
     * and the dump.
     */
    private MobileDataDbHelper handler;
    /**
     * Assigned in init but not read anywhere in this class.
     */
    private ContentResolver resolver;
    /**
     * Single monitor shared by the status store calls, local table writes, the whole update path
     * and every lazy cache; it must be assigned before getApiLevel runs because that method
     * synchronizes on it.
     */
    private Object lock;
    /**
     * Tri-state gate: contains returns null when the entry is not filtered, true when it should be
     * forwarded, false when it is kept locally and served only to this app's own uid.
     */
    private DataStateFilter filter;
    /**
     * Maps URIs to mode ids and names, reports which ids the global provider knows
     * (containsModeId), and builds query builders and repairs local tables.
     */
    private MobileDataDatabase tables;
    /**
     * Stays null if its constructor throws in init; notifyChangeRemote and buildSettingBundle then
     * skip or fail the user checks that depend on it.
     */
    private MultiUserHelper telephonyHelper;
    /**
     * Built on the first lookupActionId call; it has no lock of its own, but its only caller
     * reaches it while holding lock.
     */
    private HashMap<String, Integer> intentActionMap;
    /**
     * Resolved by reflection the first time it is needed; a null result is retried on the next
     * call.
     */
    private String subscriptionKey;
    private String phoneKey;
    private String slotKey;
    /**
     * Name of the user restriction that blocks mobile network configuration, read once by
     * reflection with a literal fallback.
     */
    private String disallowConfigKey;
    /**
     * Null until getApiLevel first resolves it; it then stays cached for the life of the provider.
     */
    private Integer apiLevel = null;

    @Override
    public boolean onCreate() {
        // isFakeEnabled is constant false, so this log line depends only on DebugConfig.
        if (isFakeEnabled() || isDebugEnabled()) {
            Log.d(TAG, "onCreate");
        }
        // init always returns true, so the provider always reports a successful start even when
        // the helper construction inside it fails.
        return init();
    }

    @Override
    public String getType(Uri uri) {
        return resolveType(uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return queryInternal(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        return bulkInsertInternal(uri, values);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return insertInternal(uri, values);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return updateInternal(uri, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return deleteInternal(uri, selection, selectionArgs);
    }

    @Override
    public void shutdown() {
        super.shutdown();
        Log.d(TAG, "shutdown");
    }

    @Override
    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        // The file descriptor and arguments are ignored; output goes only to the writer.
        dumpInternal(writer);
    }

    private boolean init() {
        Context context = getContext();

        // Created before getApiLevel, which locks on it; reversing these two lines would
        // synchronize on null and throw.
        lock = new Object();

        // Called here only to prime the cached API level.
        getApiLevel();
        filter = new DataStateFilter();

        // The status store is passed to the database helper next, so it must be built first.
        statusStore = new ProviderConfig(this, context, "com.htc.mobiledata", "status", TAG.concat("Hlp"));
        tables = new MobileDataDatabase("com.htc.mobiledata", false);
        handler = new MobileDataDbHelper(this, context, statusStore, tables);
        resolver = context.getContentResolver();

        // A failure here only leaves telephonyHelper null; the provider still starts.
        try {
            telephonyHelper = new MultiUserHelper(context);
        } catch (Throwable th) {}
        return true;
    }

    /**
     * Type resolution order: the status store's own type wins; otherwise a URI that matches mode
     * id N with table name "foo" yields "vnd.android.cursor.dir/foo", and an unmatched URI yields
     * null.
     */
    private String resolveType(Uri uri) {
        String type = statusStore.getType2(uri);
        if (type == null) {
            String name = MobileDataDatabase.getModeName(tables.matchUri(uri));
            if (!TextUtils.isEmpty(name)) {
                type = "vnd.android.cursor.dir/".concat(name);
            }
        }
        return type;
    }

    /**
     * Two-stage gate: the status entry stage may already choose a local or forwarded read; if it
     * does not, the mode id switch decides. A refused caller gets a null cursor and the
     * UnsupportedOperationException is only logged, never thrown.
     */
    private Cursor queryInternal(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor;
        if (uri == null) {
            cursor = null;
        } else {
            Throwable cause = null;
            boolean localQuery = false;
            boolean forwardQuery = false;
            boolean denied = false;
            boolean logEnabled = isDebugEnabled() || isFakeEnabled();

            // Null when the URI is not a status entry; the mode id stage then handles it.
            Enum mode = statusStore.findEntry(uri, null, false);

            // A null result leaves all three flags false, so the decision falls wholly to the mode
            // id switch.
            Boolean contains = filter.contains(mode);
            if (contains != null) {
                // An entry kept locally is readable only by this app's own uid; any other caller
                // is marked denied.
                if (!contains) {
                    // only accept self call
                    localQuery = isSelfCall();
                    denied = !localQuery;
                } else if (mode != null) {
                    // The cast is needed because only DataSettingKey entries are known here;
                    // filter said true and mode is non-null.
                    switch ((DataSettingKey) mode) {
                        case BLOCK_DATA_UNTIL_USER_CONFIRM:
                        case BLOCK_DATA_USER_RESPONSE:
                            // These two user-confirmation entries may also be read by the system
                            // uid, not just by this app.
                            forwardQuery = isSelfCall() || isSystemCaller();
                            break;

                        // A permitted read of this entry also writes "1" into its data first,
                        // under lock, so the read itself marks the entry before the forward runs.
                        case CONTROL_MOBILE_DATA_SYS_PROP: {
                            forwardQuery = isSelfCall() || isPhoneCaller();
                            if (forwardQuery) {
                                ContentValues values = new ContentValues();
                                values.put("data", "1");
                                synchronized (lock) {
                                    statusStore.update2(handler, mode, values, null, null, true, false);
                                }
                            }
                            break;
                        }

                        default:
                            forwardQuery = isSelfCall();
                            break;
                    }
                    // For any forwarded entry, failing the caller check here keeps the request
                    // refused unless a mode id case below clears it.
                    denied = !forwardQuery;
                }
            }

            // Local status entries use the caller's selection only; the projection and sort order
            // are not passed to the status store.
            if (localQuery) {
                synchronized (lock) {
                    cursor = statusStore.query(handler, mode, null, selection, selectionArgs);
                }
            } else {
                cursor = null;
                StringBuilder builder = new StringBuilder();
                // When forwardQuery is already true, buildLogPrefix returns -1 without matching
                // the URI, so the switch below hits default and, with mode non-null, keeps the
                // forward decision as it is.
                int modeId = buildLogPrefix(uri, forwardQuery, mode, "get", builder);
                // True when the global provider serves this mode id; the default branch uses it to
                // pick forwarding over a local table.
                boolean knownQuery = tables.containsModeId(modeId);
                long queryBeg = SystemClock.elapsedRealtime();

                String table = null;
                String where = null;
                String[] args = null;
                // When set, buildSettingBundle also checks whether the caller's user may configure
                // mobile networks.
                boolean checkUserRestriction = false;

                switch (modeId) {
                    // Only phone or system uids may list the registered actions; the query also
                    // sends service event 1 before building the cursor.
                    case 101: // registered actions
                        if (isPrivilegedCaller()) {
                            sendRequest(1, null, null);
                            cursor = buildActionsCursor();
                        } else {
                            denied = true;
                        }
                        break;

                    case 103: // settings paths
                        if (isPrivilegedCaller()) {
                            cursor = buildSettingsPathCursor();
                        } else {
                            denied = true;
                        }
                        break;

                    // The checks run from strongest to weakest and the first match names how the
                    // caller qualified; here only a non-null result matters. Before Lollipop
                    // nothing is set, so the request is neither forwarded nor denied and returns a
                    // null cursor without error.
                    case 104:
                        if (MobileDataFeatures.isLollipopOrLater()) {
                            String permission = null;
                            if (isSelfCall() || isPrivilegedCaller()) {
                                permission = "uid";
                            }
                            if (permission == null && isPlatformSignatureCheck()) {
                                permission = "platformKey";
                            }
                            if (permission == null && hasPermission("com.htc.permission.APP_PLATFORM")) {
                                permission = "com.htc.permission.APP_PLATFORM";
                            }
                            if (permission == null && hasPermission("android.permission.READ_PHONE_STATE")) {
                                permission = "android.permission.READ_PHONE_STATE";
                            }
                            if (permission == null && hasPermission("android.permission.ACCESS_NETWORK_STATE")) {
                                permission = "android.permission.ACCESS_NETWORK_STATE";
                            }
                            if (permission != null) {
                                forwardQuery = true;
                                checkUserRestriction = true;
                            } else {
                                denied = true;
                            }
                        }
                        break;

                    // APP_PLATFORM is required on every API level, but a permitted caller before
                    // Lollipop still gets a null cursor, because nothing is forwarded.
                    case 105:
                    case 106:
                    case 107:
                        if (hasPermission("com.htc.permission.APP_PLATFORM")) {
                            if (MobileDataFeatures.isLollipopOrLater()) {
                                forwardQuery = true;
                                checkUserRestriction = true;
                            }
                        } else {
                            denied = true;
                        }
                        break;

                    // Reported value for per-trip roaming: with roaming off it is always "0"; with
                    // roaming on, a stored "1" or "2" is kept and anything else becomes "1"
                    // (stored "5" gives "1", stored "abc" gives "1" and records the parse error);
                    // if the roaming state is unknown the stored value passes through unchanged,
                    // even when it is null.
                    case 110:
                        if (!isSelfCall() && !isPrivilegedCaller() && !isPlatformSignatureCheck()) {
                            denied = true;
                            break;
                        }
                        if (MobileDataFeatures.isLollipopOrLater()) {
                            synchronized (lock) {
                                MatrixCursor result = null;
                                try {
                                    // A fresh store view is built for each call and loaded under
                                    // lock; if load fails, result stays null and the caller gets
                                    // no cursor.
                                    DbStatusStore store = new DbStatusStore(statusStore, "status", DataSettingKey.SETTING_PER_TRIP_ROAMING, TAG);
                                    if (store.load(handler)) {
                                        String data = store.getValue();
                                        Boolean dataRoaming = MobileDataUtils.getDataRoaming(getContext(), null);
                                        // MobileDataUtils.getDataRoaming returns null when the
                                        // roaming state cannot be read, which leaves data
                                        // untouched.
                                        if (dataRoaming != null) {
                                            if (!dataRoaming) {
                                                data = String.valueOf(0);
                                            } else {
                                                // keep a stored mode of 1 or 2, otherwise report 1
                                                Long value = null;
                                                if (!TextUtils.isEmpty(data)) {
                                                    try {
                                                        value = Long.parseLong(data);
                                                    } catch (Throwable th) {
                                                        cause = th;
                                                    }
                                                }
                                                if (value != null) {
                                                    switch (value.intValue()) {
                                                        case 1:
                                                        case 2:
                                                            break;
                                                        default:
                                                            data = String.valueOf(1);
                                                            break;
                                                    }
                                                } else {
                                                    data = String.valueOf(1);
                                                }
                                            }
                                        }

                                        // A one-column, one-row cursor; the projection and
                                        // selection arguments are ignored for this mode.
                                        result = new MatrixCursor(new String[]{"value"});
                                        result.addRow(new String[]{data});

                                        // Timing is logged here because this case sets neither
                                        // forwardQuery nor localQuery, so the shared timing block
                                        // below never runs for it.
                                        if (logEnabled) {
                                            builder.append(' ');
                                            if (data != null) {
                                                builder.append('[');
                                                builder.append(data);
                                                builder.append(']');
                                            } else {
                                                builder.append((Object) null);
                                            }
                                            builder.append(" in ");
                                            builder.append(SystemClock.elapsedRealtime() - queryBeg);
                                            builder.append("ms");
                                        }
                                    }
                                } catch (Throwable th) {
                                    // Saved as cause and, since neither forward nor local applies,
                                    // it becomes the logged error in the final else branch.
                                    cause = th;
                                }
                                cursor = result;
                            }
                        }
                        break;

                    // Available only when the mobile-data-only-for-home feature is on;
                    // READ_PHONE_STATE is enough to read it, and no user restriction is checked.
                    case 112:
                        if (MobileDataFeatures.isMobileDataOnlyForHome()) {
                            forwardQuery = isSelfCall() || isPrivilegedCaller() || isPlatformSignatureCheck()
                                    || hasPermission("com.htc.permission.APP_PLATFORM")
                                    || hasPermission("android.permission.READ_PHONE_STATE");
                            denied = !forwardQuery;
                        } else {
                            denied = true;
                        }
                        break;

                    // Gated by the device mode feature and open only to this app, the phone uid or
                    // the system uid.
                    case 113:
                        if (MobileDataFeatures.deviceModeFeature.isEnabled()) {
                            forwardQuery = isSelfCall() || isPrivilegedCaller();
                            denied = !forwardQuery;
                        } else {
                            denied = true;
                        }
                        break;

                    case 114:
                        if (MobileDataFeatures.isLollipopOrLater()) {
                            forwardQuery = isSelfCall() || isPrivilegedCaller() || isPlatformSignatureCheck()
                                    || hasPermission("com.htc.permission.APP_PLATFORM")
                                    || hasPermission("android.permission.READ_PHONE_STATE");
                            denied = !forwardQuery;
                        } else {
                            denied = true;
                        }
                        break;

                    // These four ids share one rule: feature-gated, open to platform-level callers
                    // and APP_PLATFORM holders, with the user restriction evaluated.
                    case 117:
                    case 118:
                    case 119:
                    case 120:
                        if (MobileDataFeatures.noneFeature.isEnabled()) {
                            forwardQuery = isSelfCall() || isPrivilegedCaller() || isPlatformSignatureCheck()
                                    || hasPermission("com.htc.permission.APP_PLATFORM");
                            denied = !forwardQuery;
                            checkUserRestriction = true;
                        } else {
                            denied = true;
                        }
                        break;

                    // Same caller rule as 117 to 120, but gated by isAlwaysAvailable instead.
                    case 123:
                        if (MobileDataFeatures.isAlwaysAvailable()) {
                            forwardQuery = isSelfCall() || isPrivilegedCaller() || isPlatformSignatureCheck()
                                    || hasPermission("com.htc.permission.APP_PLATFORM");
                            denied = !forwardQuery;
                            checkUserRestriction = true;
                        } else {
                            denied = true;
                        }
                        break;

                    // Forwarded for phone, system or own uid, without the user restriction flag.
                    case 125:
                    case 126:
                        if (!isPrivilegedCaller() && !isSelfCall()) {
                            denied = true;
                        } else {
                            forwardQuery = true;
                        }
                        break;

                    // Only URIs that are not status entries reach a decision here: this app's own
                    // calls go to the global provider when it knows the id, otherwise to a local
                    // table named after the id with the caller's selection. For a status entry the
                    // earlier decision stands.
                    default:
                        if (mode == null) {
                            if (isSelfCall()) {
                                if (knownQuery) {
                                    forwardQuery = true;
                                } else {
                                    table = MobileDataDatabase.getModeName(modeId);
                                    args = selectionArgs;
                                    where = selection;
                                    localQuery = true;
                                }
                            } else {
                                denied = true;
                            }
                        }
                        break;
                }

                Throwable error;
                // A denied self call is never turned into an error; it falls through to whatever
                // forward or local flag is set, or to a null cursor.
                if (denied && !isSelfCall()) {
                    error = new UnsupportedOperationException(uri.toString());
                } else {
                    boolean done = false;
                    long time;
                    if (forwardQuery) {
                        // A new session is opened and closed for every forwarded request.
                        ProviderSession session = new ProviderSession(getContext(), "com.htc.mobiledata.global", Boolean.FALSE);
                        session.setRetryDelays(RetryConfig.RETRY_DELAYS_ALT_MS, RetryConfig.RETRY_DELAYS_MS);
                        // Read before the identity is cleared, because after clearCallingIdentity
                        // Binder reports this process's own uid.
                        int callerUid = Binder.getCallingUid();
                        // The forwarded query then runs with this app's identity, so the remote
                        // provider checks this app's permissions, not the caller's.
                        long clearIdBeg = Binder.clearCallingIdentity();
                        // The caller's selection is rewritten to include the three caller flags
                        // that buildSettingBundle computes for the original uid.
                        ColumnSelection select = buildSettingBundle(selection, selectionArgs, callerUid, checkUserRestriction);
                        time = SystemClock.elapsedRealtime();
                        try {
                            cursor = session.query2(uri.getPath(), projection, select.selection, select.selectionArgs, sortOrder);
                            time = SystemClock.elapsedRealtime() - time;
                            done = true;
                        } catch (Throwable th) {
                            cause = th;
                        }
                        // Always restored, even after a failed query, because the catch above
                        // swallows the throwable.
                        Binder.restoreCallingIdentity(clearIdBeg);
                        // A close failure is recorded only if the query itself succeeded, so the
                        // first error is the one logged.
                        try {
                            session.close();
                        } catch (Throwable th) {
                            if (cause == null) {
                                cause = th;
                            }
                        }
                        error = cause;
                    } else if (localQuery) {
                        synchronized (lock) {
                            SQLiteQueryBuilder queryBuilder = tables.newQueryBuilder(table, false);
                            time = SystemClock.elapsedRealtime();
                            try {
                                cursor = queryBuilder.query(handler.getReadableDatabase(), projection, where, args, null, null, sortOrder);
                                time = SystemClock.elapsedRealtime() - time;
                                done = true;
                                error = cause;
                            } catch (Throwable th) {
                                error = th;
                            }
                        }
                    } else {
                        // Neither path applies, for example a refused self call or a feature-gated
                        // id on an old API: the cursor stays null and any earlier cause is only
                        // logged.
                        time = 0L;
                        error = cause;
                    }
                    // done is set only after a successful forward or local read, so timing and
                    // count are never logged for failed calls.
                    if (done && (logEnabled || error != null)) {
                        builder.append(" in ");
                        builder.append(time);
                        builder.append("ms");
                        if (cursor != null) {
                            builder.append("(cnt=");
                            builder.append(cursor.getCount());
                            builder.append(')');
                        }
                    }
                }
                // Warning if a cursor came back despite an error, error if none did, debug
                // otherwise.
                if (logEnabled || error != null) {
                    logResult(builder, cursor != null, error);
                }
            }
        }
        return cursor;
    }

    /**
     * Only mode 121 has its own handling: this app's own calls are forwarded as one bulk insert to
     * the global provider; other uids get 0. Every other or unknown mode falls back to
     * ContentProvider.bulkInsert, which calls insert for each row and counts the non-null results.
     */
    private int bulkInsertInternal(Uri uri, ContentValues[] values) {
        int count;
        if (uri == null) {
            count = 0;
        } else {
            boolean logEnabled = isDebugEnabled() || isFakeEnabled();
            StringBuilder builder = new StringBuilder();
            // With split false, buildLogPrefix always matches the URI and returns the real mode
            // id, or a negative one.
            int modeId = buildLogPrefix(uri, false, null, "add(s)", builder);
            boolean knownInsert = tables.containsModeId(modeId);
            count = 0;
            boolean useDefault;
            // Unknown ids skip the switch and go straight to the default per-row insert.
            if (knownInsert) {
                boolean denied;
                boolean forwardInsert;
                switch (modeId) {
                    case 121:
                        if (isSelfCall()) {
                            forwardInsert = true;
                            denied = false;
                        } else {
                            denied = true;
                            forwardInsert = false;
                        }
                        useDefault = false;
                        break;
                    default:
                        denied = false;
                        forwardInsert = false;
                        useDefault = true;
                        break;
                }

                // A refused caller gets 0 and nothing is logged or notified.
                if (denied && !isSelfCall()) {
                    new UnsupportedOperationException(uri.toString());
                    count = 0;
                } else if (forwardInsert) {
                    ProviderSession session = new ProviderSession(getContext(), "com.htc.mobiledata.global", Boolean.FALSE);
                    session.setRetryDelays(RetryConfig.RETRY_DELAYS_ALT_MS, RetryConfig.RETRY_DELAYS_MS);
                    boolean opened = false;
                    // Cleared so the global provider sees this app as the writer; restored right
                    // after the call whether or not it threw.
                    long clearIdBeg = Binder.clearCallingIdentity();
                    long time = SystemClock.elapsedRealtime();
                    Throwable throwable;
                    try {
                        count = session.bulkInsert2(uri.getPath(), values);
                        time = SystemClock.elapsedRealtime() - time;
                        opened = true;
                        throwable = null;
                    } catch (Throwable th) {
                        throwable = th;
                    }

                    Binder.restoreCallingIdentity(clearIdBeg);

                    try {
                        session.close();
                    } catch (Throwable th) {
                        if (throwable == null) {
                            throwable = th;
                        }
                    }

                    // opened means the remote call returned, so the row count and time are only
                    // shown for completed calls.
                    if (logEnabled || throwable != null) {
                        if (opened) {
                            if (count > 0) {
                                builder.append(" *");
                                builder.append(count);
                            }
                            builder.append(" in ");
                            builder.append(time);
                            builder.append("ms");
                        }
                        logResult(builder, count > 0, throwable);
                    }

                    // Only a positive count triggers the remote change notice for the original
                    // URI.
                    if (count > 0) {
                        notifyChangeRemote(uri);
                    }
                }
            } else {
                count = 0;
                useDefault = true;
            }

            // Also reached for known ids other than 121, so those rows go through insertInternal
            // one at a time.
            if (useDefault) {
                count = super.bulkInsert(uri, values);
            }
        }
        return count;
    }

    /**
     * Same two-stage gate as queryInternal. Mode 101 turns an insert into a service event, 113 can
     * expand keys into rows, and 124 is delegated to updateInternal. The result is the new row
     * URI, the request URI itself for relayed actions, or null when refused or failed.
     */
    private Uri insertInternal(Uri uri, ContentValues values) {
        Uri result = null;
        if (uri != null) {
            boolean localInsert = false;
            boolean forwardInsert = false;
            boolean denied = false;
            boolean logEnabled = isDebugEnabled() || isFakeEnabled();

            // Status entries kept locally accept only this app's own uid and are written through
            // update2, not inserted.
            Enum mode = statusStore.findEntry(uri, null, false);

            Boolean contains = filter.contains(mode);
            if (contains != null) {
                if (contains) {
                    if (mode != null) {
                        switch ((DataSettingKey) mode) {
                            default:
                                forwardInsert = isSelfCall();
                                denied = !forwardInsert;
                                break;
                        }
                    }
                } else {
                    // only accept self call
                    localInsert = isSelfCall();
                    denied = !localInsert;
                }
            }

            if (localInsert) {
                int count;
                synchronized (lock) {
                    count = statusStore.update2(handler, mode, values, null, null, true, false);
                }
                // The request URI is returned only when the status store reports at least one
                // changed row.
                result = count > 0 ? uri : null;
            } else {
                String table = null;
                // Copied so later edits never change the caller's object; a null argument becomes
                // an empty set.
                ContentValues initialValues = values != null ? new ContentValues(values) : new ContentValues();
                ContentValues[] bulkValues = null;
                Uri addedUri = null;
                StringBuilder builder = new StringBuilder();
                int modeId = buildLogPrefix(uri, forwardInsert, mode, "add", builder);
                boolean knownInsert = tables.containsModeId(modeId);
                // Cleared for cases that notify by other means or that only relay an event.
                boolean notify = true;
                Throwable cause;

                // The whole dispatch, including the remote call, runs under lock, so inserts are
                // serialized with updates, deletes and local reads.
                synchronized (lock) {
                    switch (modeId) {
                        // The last path segment is the broadcast action name. Known actions become
                        // service events carrying the typed extras that copyValue gathers into
                        // detail; unknown actions are forwarded to the global provider as an
                        // ordinary insert.
                        case 101: { // broadcast actions relayed to the service
                            if (!isPrivilegedCaller() && !isSelfCall()) {
                                denied = true;
                                break;
                            }
                            String action = uri.getLastPathSegment();
                            if (!TextUtils.isEmpty(action)) {
                                Bundle detail = null;
                                String brief = null;
                                String label = action;
                                // A null result means the action is not in the event table, which
                                // sends it to the special-case branches below.
                                Integer actionId = lookupActionId(action);
                                if (actionId != null) {
                                    switch (actionId) {
                                        // The reason is copied only when present, so detail stays
                                        // null and the event is sent with no extras otherwise.
                                        case 20:
                                            if (values.containsKey("com.htc.CUSTOMIZED_REASON")) {
                                                detail = new Bundle();
                                                copyValue(values, detail, "com.htc.CUSTOMIZED_REASON", String.class);
                                            }
                                            break;

                                        // The path becomes both the brief and the log label;
                                        // authority and time are copied as strings here.
                                        case 25: {
                                            String path = getStringValue(values, "path");
                                            detail = new Bundle();
                                            copyValue(values, detail, "authority", String.class);
                                            copyValue(values, detail, "time", String.class);
                                            brief = path;
                                            if (path != null) {
                                                label = path;
                                            }
                                            break;
                                        }

                                        // Besides event 28 itself, doing_hfa sends event 33 with
                                        // forwardTo "hfa" (or null when false), and
                                        // mip_error_cause sends event 32 with its errorCode; both
                                        // go out before event 28, which is sent below.
                                        case 28: {
                                            detail = new Bundle();
                                            copyValue(values, detail, "failCause", Integer.class);
                                            copyValue(values, detail, "networkType", Integer.class);
                                            if (values.containsKey("doing_hfa")) {
                                                Boolean hfaStatus = values.getAsBoolean("doing_hfa");
                                                Bundle extras = new Bundle();
                                                extras.putString("forwardTo", hfaStatus.booleanValue() ? "hfa" : null);
                                                sendRequest(33, null, extras);
                                            }
                                            if (values.containsKey("mip_error_cause")) {
                                                Bundle extras = new Bundle();
                                                extras.putInt("errorCode", getIntegerValue(values, "mip_error_cause"));
                                                sendRequest(32, null, extras);
                                            }
                                            break;
                                        }

                                        case 31:
                                            detail = new Bundle();
                                            copyValue(values, detail, "reject_srv_domain", Integer.class);
                                            copyValue(values, detail, "rej_cause", Integer.class);
                                            break;

                                        // A forwardTo value sends event 33 before event 32 itself
                                        // is sent below.
                                        case 32: {
                                            detail = new Bundle();
                                            copyValue(values, detail, "mipId", Integer.class);
                                            copyValue(values, detail, "errorCode", Integer.class);
                                            if (values.containsKey("forwardTo")) {
                                                Bundle extras = new Bundle();
                                                extras.putString("forwardTo", values.getAsString("forwardTo"));
                                                sendRequest(33, null, extras);
                                            }
                                            break;
                                        }

                                        case 35:
                                            detail = new Bundle();
                                            copyValue(values, detail, "eri_id", Integer.class);
                                            break;

                                        case 45:
                                            detail = new Bundle();
                                            copyValue(values, detail, "pco_value", Integer.class);
                                            copyValue(values, detail, "with_pending_order", Boolean.class);
                                            break;

                                        case 46:
                                            detail = new Bundle();
                                            copyValue(values, detail, "monitorId", Long.class);
                                            copyValue(values, detail, "monitorTid", String.class);
                                            break;

                                        case 48:
                                            detail = new Bundle();
                                            copyValue(values, detail, "android.intent.extra.user_handle", Integer.class);
                                            break;

                                        // Only the four provisioning MIME forms pass. Any other
                                        // type clears actionId, so no event is sent, yet
                                        // forwardInsert stays false and the insert still returns
                                        // the request URI.
                                        case 51: { // WAP push, only provisioning content is relayed
                                            brief = getStringValue(values, "mimeType");
                                            if (!TextUtils.equals(brief, "application/vnd.wap.connectivity-wbxml")
                                                    && !TextUtils.equals(brief, "text/vnd.wap.connectivity-xml")
                                                    && (brief == null || !brief.startsWith("application/vnd.wap.multipart"))
                                                    && !TextUtils.equals(brief, "application/x-wap-prov.browser-settings")) {
                                                actionId = null;
                                                break;
                                            }
                                            detail = new Bundle();
                                            copyValue(values, detail, "transactionId", Integer.class);
                                            copyValue(values, detail, "pduType", Integer.class);
                                            copyValue(values, detail, "header", byte[].class);
                                            copyValue(values, detail, "data", byte[].class);
                                            if (values != null && values.containsKey(getSubscriptionKey())) {
                                                // The subscription extra is an int from API level 22
                                                // and a long before it, so the copy type follows the
                                                // level.
                                                Class type = getApiLevel() >= 22 ? Integer.class : Long.class;
                                                copyValue(values, detail, getSubscriptionKey(), type);
                                            }
                                            copyValue(values, detail, getPhoneKey(), Integer.class);
                                            copyValue(values, detail, getSlotKey(), Integer.class);
                                            break;
                                        }

                                        case 54:
                                            detail = new Bundle();
                                            copyValue(values, detail, "foregroundApp", String.class);
                                            break;

                                        case 55:
                                            detail = new Bundle();
                                            break;

                                        default:
                                            break;
                                    }
                                } else if (TextUtils.equals(action, "com.htc.intent.ACTION_TEMPORARY_FAIL_OCCUR")) {
                                    detail = new Bundle();
                                    copyValue(values, detail, "temporary_fail_error_code", String.class);
                                } else if (TextUtils.equals(action, "com.htc.mobiledata.action.TO_PHONE")) {
                                    String request = getStringValue(values, "REQUEST");
                                    if (TextUtils.equals(request, "NetworkInfo")) {
                                        actionId = 36;
                                        detail = new Bundle();
                                        copyValue(values, detail, "Time", Long.class);
                                        copyValue(values, detail, "Active", Boolean.class);
                                        copyValue(values, detail, "Type", Integer.class);
                                        copyValue(values, detail, "SubType", Integer.class);
                                        copyValue(values, detail, "State", String.class);
                                        copyValue(values, detail, "DetailedState", String.class);
                                        copyValue(values, detail, "Reason", String.class);
                                    } else if (TextUtils.equals(request, "RunningAppProcessInfo")) {
                                        actionId = 39;
                                        detail = new Bundle();
                                        copyValue(values, detail, "pkg", String.class);
                                        copyValue(values, detail, "uid", Integer.class);
                                        copyValue(values, detail, "pid", Integer.class);
                                        copyValue(values, detail, "pkgList", String.class);
                                        copyValue(values, detail, "importance", Integer.class);
                                        copyValue(values, detail, "importanceReasonCode", Integer.class);
                                        copyValue(values, detail, "importanceReasonPid", Integer.class);
                                        copyValue(values, detail, "lru", Integer.class);
                                    } else if (TextUtils.equals(request, "isDnsCheckDisabled")) {
                                        actionId = 50;
                                        detail = new Bundle();
                                        copyValue(values, detail, "isDnsCheckDisabled", Boolean.class);
                                    }
                                    // The request id and sequence number go along with each
                                    // recognized request.
                                    if (detail != null) {
                                        copyValue(values, detail, "REQUEST_ID", Integer.class);
                                        copyValue(values, detail, "REQUEST_SEQNO", Long.class);
                                    }
                                } else {
                                    // unknown action goes to the global provider
                                    forwardInsert = true;
                                    logEnabled = false;
                                }

                                // The event is sent only after all of its extras have been
                                // gathered, so detail is complete when the service gets it.
                                builder.append(" for ");
                                if (actionId != null) {
                                    builder.append(actionId.intValue());
                                    builder.append(':');
                                    sendRequest(actionId.intValue(), brief, detail);
                                }
                                builder.append(label);
                                // A relayed action reports the request URI as added; a forwarded
                                // one gets its URI from the global provider's insert below.
                                addedUri = !forwardInsert ? uri : null;
                                // Relayed actions never send a change notice.
                                notify = false;
                            }
                            break;
                        }

                        // Only logs the supplied version; nothing is stored, addedUri stays null,
                        // and logging is forced on for this id.
                        case 102: {
                            if (!isPrivilegedCaller() && !isSelfCall()) {
                                denied = true;
                                break;
                            }
                            Integer version = null;
                            // getAsInteger yields null for a value it cannot convert, and the log
                            // then shows just "ver".
                            if (initialValues.containsKey("version")) {
                                version = initialValues.getAsInteger("version");
                            }
                            builder.append(" ver");
                            if (version != null) {
                                builder.append(version.intValue());
                            }
                            logEnabled = true;
                            break;
                        }

                        // Sends the same event 25 as the settings action in mode 101, but it needs
                        // a non-empty path and always returns null because addedUri is never set.
                        case 103: {
                            if (!isPrivilegedCaller() && !isSelfCall()) {
                                denied = true;
                                break;
                            }
                            String path = getStringValue(values, "path");
                            if (!TextUtils.isEmpty(path)) {
                                Bundle detail = new Bundle();
                                copyValue(values, detail, "time", Long.class);
                                copyValue(values, detail, "authority", String.class);
                                builder.append(" for ");
                                builder.append(path);
                                sendRequest(25, path, detail);
                            } else {
                                denied = true;
                            }
                            break;
                        }

                        // Only this app's own uid may insert here. Without a "value" column, each
                        // other non-empty key becomes its own row, so {a=1, b=2} becomes two rows
                        // with value "a" and "b"; the supplied values themselves are dropped.
                        case 113:
                            if (isSelfCall()) {
                                if (getStringValue(initialValues, "value") == null) {
                                    // each key becomes a row with that key as its value
                                    Set<String> set = initialValues.keySet();
                                    if (set != null && set.size() > 0) {
                                        ContentValues[] rows = new ContentValues[set.size()];
                                        int offset = 0;
                                        for (String key : set) {
                                            if (!TextUtils.isEmpty(key) && !TextUtils.equals(key, "value")) {
                                                rows[offset] = new ContentValues();
                                                rows[offset].put("value", key);
                                                offset++;
                                            }
                                        }
                                        // The array was sized for every key, so it is trimmed when
                                        // empty keys were skipped: three keys with one empty one
                                        // give a two-element copy.
                                        if (offset > 0 && offset < rows.length) {
                                            bulkValues = new ContentValues[offset];
                                            System.arraycopy(rows, 0, bulkValues, 0, offset);
                                        } else {
                                            bulkValues = rows;
                                        }
                                        // If no usable key remains, neither flag is set and the
                                        // insert returns null.
                                        if (offset > 0) {
                                            if (knownInsert) {
                                                forwardInsert = true;
                                            } else {
                                                localInsert = true;
                                                table = MobileDataDatabase.getModeName(modeId);
                                            }
                                        }
                                    }
                                } else if (knownInsert) {
                                    forwardInsert = true;
                                } else {
                                    localInsert = true;
                                    table = MobileDataDatabase.getModeName(modeId);
                                }
                            } else {
                                denied = true;
                            }
                            break;

                        // Runs updateInternal on the same URI with the copied values; its caller
                        // checks apply, and taking lock again there is allowed because Java
                        // monitors are reentrant.
                        case 124:
                            if (MobileDataFeatures.isCdmaSubscriptionSupported()) {
                                builder.append(" pco:");
                                builder.append(getStringValue(initialValues, "value"));
                                // notify is cleared because a successful update has already sent
                                // its own change notice.
                                if (updateInternal(uri, initialValues, null, null) > 0) {
                                    addedUri = uri;
                                    notify = false;
                                }
                            } else {
                                denied = true;
                            }
                            break;

                        // Same rule as the default query case: for non-status URIs, only this
                        // app's own uid may write, to the global provider if it knows the id and
                        // to a local table otherwise.
                        default:
                            if (mode == null) {
                                if (isSelfCall()) {
                                    if (knownInsert) {
                                        forwardInsert = true;
                                    } else {
                                        localInsert = true;
                                        table = MobileDataDatabase.getModeName(modeId);
                                    }
                                } else {
                                    denied = true;
                                }
                            }
                            break;
                    }

                    // The exception is only logged below; a refused caller just gets null.
                    if (denied && !isSelfCall()) {
                        cause = new UnsupportedOperationException(uri.toString());
                    } else {
                        boolean opened = false;
                        long rowId = -1L;
                        long time = 0L;
                        if (forwardInsert) {
                            ProviderSession session = new ProviderSession(getContext(), "com.htc.mobiledata.global", Boolean.FALSE);
                            session.setRetryDelays(RetryConfig.RETRY_DELAYS_ALT_MS, RetryConfig.RETRY_DELAYS_MS);
                            long clearIdBeg = Binder.clearCallingIdentity();
                            time = SystemClock.elapsedRealtime();
                            try {
                                // Without expanded rows a single insert runs and its URI is
                                // returned; with rows, a positive bulk count returns the request
                                // URI instead.
                                if (bulkValues == null) {
                                    addedUri = session.insert2(uri.getPath(), initialValues);
                                } else if (session.bulkInsert2(uri.getPath(), bulkValues) > 0) {
                                    addedUri = uri;
                                }
                                time = SystemClock.elapsedRealtime() - time;
                                opened = true;
                                cause = null;
                            } catch (Throwable th) {
                                cause = th;
                            }
                            Binder.restoreCallingIdentity(clearIdBeg);
                            try {
                                session.close();
                            } catch (Throwable th) {
                                if (cause == null) {
                                    cause = th;
                                }
                            }
                            // Rebuilt from scheme, authority and path only, so any query or
                            // fragment the remote returned is removed.
                            if (addedUri != null) {
                                // drop query and fragment of the returned uri
                                Uri.Builder uriBuilder = new Uri.Builder();
                                uriBuilder.scheme(addedUri.getScheme());
                                uriBuilder.authority(addedUri.getAuthority());
                                uriBuilder.path(addedUri.getPath());
                                try {
                                    addedUri = uriBuilder.build();
                                } catch (Throwable th) {
                                    if (cause == null) {
                                        cause = th;
                                    }
                                }
                            }
                        } else if (localInsert) {
                            // Fetched outside the try, so a failure to open the database
                            // propagates to the caller instead of being logged.
                            SQLiteDatabase database = handler.getWritableDatabase();
                            time = SystemClock.elapsedRealtime();
                            try {
                                // The table is repaired before the insert, and the repair may add
                                // text to the log line; its result becomes cause, which the insert
                                // line below keeps.
                                cause = tables.repairTable(database, table, builder, null);
                                rowId = database.insert(table, null, initialValues);
                                time = SystemClock.elapsedRealtime() - time;
                                opened = true;
                            } catch (Throwable th) {
                                cause = th;
                            }
                            // SQLiteDatabase.insert returns -1 on failure, so only a real row id
                            // produces a URI, such as the request URI with "/7" appended.
                            if (rowId >= 0L) {
                                addedUri = Uri.withAppendedPath(uri, Long.toString(rowId));
                            }
                        } else {
                            cause = null;
                        }
                        // Timing is only logged for calls that completed, and the added URI only
                        // when isFakeEnabled is on.
                        if (opened && (logEnabled || cause != null)) {
                            builder.append(" in ");
                            builder.append(time);
                            builder.append("ms");
                            if (rowId >= 0L) {
                                builder.append("(id=");
                                builder.append(rowId);
                                builder.append(')');
                            }
                            if (isFakeEnabled() && addedUri != null) {
                                builder.append(": ");
                                builder.append(addedUri);
                            }
                        }
                    }
                }

                if (logEnabled || cause != null) {
                    logResult(builder, addedUri != null, cause);
                }
                // The notice uses the request URI, not the returned row URI.
                if (addedUri != null && notify) {
                    notifyChangeRemote(uri);
                }
                result = addedUri;
            }
        }
        return result;
    }

    /**
     * Update entry point; everything after the status lookup runs under lock. Status entries kept
     * locally return straight from the store, skipping logs and notices. Several mode ids replace
     * the caller's values with a stamped row that records who made the change.
     */
    private int updateInternal(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count;
        if (uri == null) {
            count = 0;
        } else {
            // Captured before taking the lock so the stamped date reflects when the request
            // arrived.
            Date date = new Date();
            Throwable cause = null;
            // Copied because later branches may replace or rebuild the values while the caller's
            // original is still read for individual columns.
            ContentValues initialValues = values != null ? new ContentValues(values) : new ContentValues();
            boolean localUpdate = false;
            boolean forwardUpdate = false;
            boolean denied = false;
            boolean logEnabled = isDebugEnabled() || isFakeEnabled();

            StringBuilder builder = new StringBuilder();

            Enum mode = statusStore.findEntry(uri, null, false);

            Boolean contains = filter.contains(mode);
            boolean notify = true;
            Throwable error;
            synchronized (lock) {
                long timeBeg = SystemClock.elapsedRealtime();
                if (contains != null) {
                    if (contains) {
                        if (mode != null) {
                            switch ((DataSettingKey) mode) {
                                // Only when the wifi disconnect feature is on: own-uid calls
                                // forward as given, and the system uid may forward after its
                                // "data" is turned into a boolean, so data "1" becomes one column
                                // named after the entry with value "true". With the feature off
                                // the update is refused.
                                case BLOCK_DATA_UNTIL_USER_CONFIRM:
                                    if (MobileDataFeatures.wifiDisconnectFeature.isEnabled()) {
                                        forwardUpdate = isSelfCall();
                                        // For example, data "yes" makes Long.valueOf throw inside
                                        // parseBooleanSetting; the exception is kept as cause and
                                        // the update is refused.
                                        if (!forwardUpdate && isSystemCaller()) {
                                            Boolean data = null;
                                            try {
                                                data = parseBooleanSetting(mode, values);
                                            } catch (Throwable th) {
                                                cause = th;
                                            }
                                            if (data != null) {
                                                initialValues = new ContentValues();
                                                initialValues.put(mode.name(), data.toString());
                                                forwardUpdate = true;
                                            }
                                        }
                                    }
                                    break;

                                default:
                                    forwardUpdate = isSelfCall();
                                    break;
                            }
                            // Any non-self caller not upgraded above stays refused.
                            denied = !forwardUpdate;
                        }
                    } else {
                        // only accept self call
                        localUpdate = isSelfCall();
                        denied = !localUpdate;
                    }
                }

                if (localUpdate) {
                    // Returns while holding the monitor, which Java releases on return, so the
                    // result is never logged or notified here.
                    return statusStore.update2(handler, mode, initialValues, selection, selectionArgs, true, false);
                }

                // Returns -1 when a forward was already chosen, which sends the switch to default,
                // where a non-null mode changes nothing.
                int modeId = buildLogPrefix(uri, forwardUpdate, mode, "update", builder);
                boolean knownUpdate = tables.containsModeId(modeId);
                // Holds how the caller qualified; it is stored in the stamped row's permission
                // column.
                String permission = null;
                // When set, the caller's values are replaced by a stamped row and the update is
                // forwarded.
                boolean stampCaller = false;
                String table = null;
                String[] args = null;
                String where = null;

                switch (modeId) {
                    // The ladder mirrors the query check but asks for write-level permissions; a
                    // caller qualifying only through MODIFY_PHONE_STATE or CHANGE_NETWORK_STATE
                    // later loses the user and privilege columns.
                    case 104:
                    case 106:
                        if (MobileDataFeatures.isLollipopOrLater()) {
                            if (isSelfCall() || isPrivilegedCaller()) {
                                permission = "uid";
                            }
                            if (permission == null && isPlatformSignatureCheck()) {
                                permission = "platformKey";
                            }
                            if (permission == null && hasPermission("com.htc.permission.APP_PLATFORM")) {
                                permission = "com.htc.permission.APP_PLATFORM";
                            }
                            if (permission == null && hasPermission("android.permission.MODIFY_PHONE_STATE")) {
                                permission = "android.permission.MODIFY_PHONE_STATE";
                            }
                            if (permission == null && hasPermission("android.permission.CHANGE_NETWORK_STATE")) {
                                permission = "android.permission.CHANGE_NETWORK_STATE";
                            }
                            // Stamped updates send no notice for the request URI; the forward
                            // branch may notify a mapped table URI instead.
                            if (permission != null) {
                                notify = false;
                                stampCaller = true;
                            } else {
                                denied = true;
                            }
                        } else {
                            denied = true;
                        }
                        break;

                    case 108:
                    case 110:
                        if (!isSelfCall() && !isPrivilegedCaller() && !isPlatformSignatureCheck()) {
                            denied = true;
                        } else if (MobileDataFeatures.isLollipopOrLater()) {
                            notify = false;
                            stampCaller = true;
                        }
                        break;

                    // Feature-gated; MODIFY_PHONE_STATE is enough here, and permission stays null,
                    // so no permission column is stamped.
                    case 112:
                        if (MobileDataFeatures.isMobileDataOnlyForHome()) {
                            stampCaller = isSelfCall() || isPrivilegedCaller() || isPlatformSignatureCheck()
                                    || hasPermission("com.htc.permission.APP_PLATFORM")
                                    || hasPermission("android.permission.MODIFY_PHONE_STATE");
                            notify = false;
                            denied = !stampCaller;
                        } else {
                            denied = true;
                        }
                        break;

                    case 114:
                        if (MobileDataFeatures.isLollipopOrLater()) {
                            stampCaller = isSelfCall() || isPrivilegedCaller() || isPlatformSignatureCheck()
                                    || hasPermission("com.htc.permission.APP_PLATFORM")
                                    || hasPermission("android.permission.MODIFY_PHONE_STATE");
                            notify = false;
                            denied = !stampCaller;
                        } else {
                            denied = true;
                        }
                        break;

                    // Same rule as for query: feature-gated, open to platform-level callers and
                    // APP_PLATFORM holders.
                    case 117:
                    case 118:
                    case 119:
                    case 120:
                        if (MobileDataFeatures.noneFeature.isEnabled()) {
                            stampCaller = isSelfCall() || isPrivilegedCaller() || isPlatformSignatureCheck()
                                    || hasPermission("com.htc.permission.APP_PLATFORM");
                            notify = false;
                            denied = !stampCaller;
                        } else {
                            denied = true;
                        }
                        break;

                    // Also reached from insertInternal's mode 124, which counts on this gate.
                    case 124:
                        if (MobileDataFeatures.isCdmaSubscriptionSupported()) {
                            stampCaller = isSelfCall() || isPrivilegedCaller() || isPlatformSignatureCheck()
                                    || hasPermission("com.htc.permission.APP_PLATFORM");
                            notify = false;
                            denied = !stampCaller;
                        } else {
                            denied = true;
                        }
                        break;

                    // Same non-status rule as the other operations: own uid only, forwarded when
                    // the id is known, else a local table update.
                    default:
                        if (mode == null) {
                            if (isSelfCall()) {
                                if (knownUpdate) {
                                    forwardUpdate = true;
                                } else {
                                    table = MobileDataDatabase.getModeName(modeId);
                                    localUpdate = true;
                                    args = selectionArgs;
                                    where = selection;
                                }
                            } else {
                                denied = true;
                            }
                        }
                        break;
                }

                // The stamped row keeps only listed columns from the caller, so any other column
                // the caller sent is dropped.
                if (stampCaller) {
                    // replace the values with the caller identity and the accepted columns
                    boolean phonePermission = TextUtils.equals(permission, "android.permission.MODIFY_PHONE_STATE")
                            || TextUtils.equals(permission, "android.permission.CHANGE_NETWORK_STATE");
                    // Rebuilt from scratch; from here on, values is the only source of
                    // caller-supplied columns.
                    initialValues = new ContentValues();
                    initialValues.put("date", new DateFormatter(TAG).format(date));
                    // The elapsedRealtime read when the lock was taken, not wall-clock time.
                    initialValues.put("time", Long.valueOf(timeBeg));
                    // Default identity is the real Binder caller; only the phone uid can override
                    // it below.
                    Long uid = (long) Binder.getCallingUid();
                    Long pid = (long) Binder.getCallingPid();

                    // the phone process may update on behalf of another caller
                    boolean accessOpen = isPhoneCaller() && values != null
                            && values.containsKey("uid") && values.containsKey("permission");

                    // Package source: this app uses the "pkg" column, other callers their own
                    // calling package, and the phone uid acting for another caller uses the
                    // package from values.
                    String pkg;
                    if (isSelfCall()) {
                        pkg = getStringValue(values, "pkg");
                    } else {
                        pkg = ProviderTable.getCallingPackage(this);
                        // If the phone's values carry no usable uid, pkg stays null and the
                        // phone's own uid and pid are recorded.
                        if (accessOpen) {
                            pkg = null;
                            Long valueUid = getLongValue(values, "uid");
                            // A uid given without a pid leaves pid null, so no pid column is
                            // written.
                            if (valueUid != null) {
                                pid = getLongValue(values, "pid");
                                pkg = getStringValue(values, "pkg");
                                uid = valueUid;
                            }
                        }
                    }
                    if (pkg != null) {
                        initialValues.put("pkg", pkg);
                    }
                    initialValues.put("uid", uid);
                    if (pid != null) {
                        initialValues.put("pid", pid);
                    }
                    // User and privilege columns are only taken from callers that did not qualify
                    // through a phone or network permission alone.
                    if (!phonePermission) {
                        Long user = getLongValue(values, "user");
                        if (user != null) {
                            initialValues.put("user", user);
                        }
                    }
                    // For a phone-relayed update, the stored permission is the one passed in
                    // values with a known prefix removed, so "android.permission.READ_PHONE_STATE"
                    // is stored as ".READ_PHONE_STATE".
                    if (accessOpen) {
                        permission = stripPermissionPrefix(getStringValue(values, "permission"));
                    }
                    // For other callers the stamped permission is how they qualified, such as
                    // "uid" or "platformKey".
                    if (!TextUtils.isEmpty(permission)) {
                        initialValues.put("permission", permission);
                    }
                    if (!phonePermission) {
                        String privilege = getStringValue(values, "privilege");
                        if (!TextUtils.isEmpty(privilege)) {
                            initialValues.put("privilege", privilege);
                        }
                    }
                    Long slot = getLongValue(values, "slot");
                    if (slot != null) {
                        initialValues.put("slot", slot);
                    }
                    Long hwSlot = getLongValue(values, "hwSlot");
                    if (hwSlot != null) {
                        initialValues.put("hwSlot", hwSlot);
                    }
                    Long phoneType = getLongValue(values, "phoneType");
                    if (phoneType != null) {
                        initialValues.put("phoneType", phoneType);
                    }
                    String value = getStringValue(values, "value");
                    if (!TextUtils.isEmpty(value)) {
                        initialValues.put("value", value);
                    }
                    String uiGrayOut = getStringValue(values, "uiGrayOut");
                    if (!TextUtils.isEmpty(uiGrayOut)) {
                        initialValues.put("uiGrayOut", uiGrayOut);
                    }
                    String uiHide = getStringValue(values, "uiHide");
                    if (!TextUtils.isEmpty(uiHide)) {
                        initialValues.put("uiHide", uiHide);
                    }
                    // Stamped rows are always forwarded, even when the caller only passed through
                    // a local default.
                    forwardUpdate = true;
                }

                // A refused caller gets 0; the exception is only logged.
                if (denied && !isSelfCall()) {
                    error = new UnsupportedOperationException(uri.toString());
                    count = 0;
                } else {
                    Uri resultUri = null;
                    long time = 0L;
                    boolean opened = false;
                    if (forwardUpdate) {
                        ProviderSession session = new ProviderSession(getContext(), "com.htc.mobiledata.global", Boolean.FALSE);
                        session.setRetryDelays(RetryConfig.RETRY_DELAYS_ALT_MS, RetryConfig.RETRY_DELAYS_MS);
                        // Cleared so the global provider sees this app; restored right after the
                        // call.
                        long clearIdBeg = Binder.clearCallingIdentity();
                        time = SystemClock.elapsedRealtime();
                        count = 0;
                        try {
                            // The caller's selection and arguments are passed on unchanged, even
                            // for stamped rows.
                            count = session.update3(uri.getPath(), initialValues, selection, selectionArgs);
                            time = SystemClock.elapsedRealtime() - time;
                            opened = true;
                            error = cause;
                        } catch (Throwable th) {
                            error = th;
                        }
                        Binder.restoreCallingIdentity(clearIdBeg);
                        try {
                            session.close();
                        } catch (Throwable th) {
                            if (error == null) {
                                error = th;
                            }
                        }
                        // For certain forwarded status entries, the matching mode table is also
                        // notified, so an update to SETTING_DATA_HOME notifies the content URI of
                        // mode 112's table on this provider.
                        if (count > 0 && mode != null) {
                            String name;
                            switch ((DataSettingKey) mode) {
                                case SETTING_DATA_HOME:
                                    name = MobileDataDatabase.getModeName(112);
                                    break;
                                case LTE_DATA_ROAMING_DOMESTIC:
                                    name = MobileDataDatabase.getModeName(117);
                                    break;
                                case LTE_DATA_ROAMING_INTERNATIONAL:
                                    name = MobileDataDatabase.getModeName(118);
                                    break;
                                case LTE_DATA_WARNING_DOMESTIC:
                                    name = MobileDataDatabase.getModeName(119);
                                    break;
                                case LTE_DATA_WARNING_INTERNATIONAL:
                                    name = MobileDataDatabase.getModeName(120);
                                    break;
                                case APN_SERVICE_STATE:
                                    name = MobileDataDatabase.getModeName(123);
                                    break;
                                default:
                                    name = null;
                                    break;
                            }
                            if (name != null) {
                                resultUri = new Uri.Builder().authority("com.htc.mobiledata").scheme("content")
                                        .appendPath(name).build();
                                notifyChangeRemote(resultUri);
                            }
                        }
                    } else if (localUpdate) {
                        count = 0;
                        // Fetched outside the try, so a failure to open the database propagates
                        // instead of being logged.
                        SQLiteDatabase database = handler.getWritableDatabase();
                        time = SystemClock.elapsedRealtime();
                        try {
                            // The table is repaired first; earlier errors pass through as the
                            // repair's cause argument.
                            error = tables.repairTable(database, table, builder, cause);
                            count = database.update(table, initialValues, where, args);
                            time = SystemClock.elapsedRealtime() - time;
                            opened = true;
                        } catch (Throwable th) {
                            error = th;
                        }
                    } else {
                        // Neither path: nothing changes, and a parse failure from the entry stage
                        // is still logged.
                        count = 0;
                        error = cause;
                    }
                    // Timing and count are only appended for calls that completed.
                    if (opened && (logEnabled || error != null)) {
                        long rowId = -1L;
                        builder.append(" update in ");
                        builder.append(time);
                        builder.append("ms");
                        if (rowId >= 0L) {
                            builder.append("(id=");
                            builder.append(rowId);
                            builder.append(')');
                        } else if (count > 0) {
                            builder.append("(cnt=");
                            builder.append(count);
                            builder.append(')');
                        }
                        if (resultUri != null) {
                            builder.append(" noti ");
                            builder.append(resultUri);
                        }
                    }
                }
            }
            // Logged after the lock is released.
            if (logEnabled || error != null) {
                logResult(builder, count > 0, error);
            }
            // Stamped mode ids clear notify, so only the default and status entry paths notify the
            // request URI.
            if (notify && count > 0) {
                notifyChangeRemote(uri);
            }
        }
        return count;
    }

    /**
     * Same two-stage gate as the other operations. Mode 102 only logs, and non-status URIs are
     * deleted remotely or locally for this app's own uid only. Any positive count sends a change
     * notice.
     */
    private int deleteInternal(Uri uri, String selection, String[] selectionArgs) {
        int count;
        if (uri == null) {
            count = 0;
        } else {
            boolean localDelete = false;
            boolean forwardDelete = false;
            boolean denied = false;
            boolean logEnabled = isDebugEnabled() || isFakeEnabled();

            Enum mode = statusStore.findEntry(uri, null, false);

            Boolean filterable = filter.contains(mode);
            if (filterable != null) {
                if (filterable) {
                    if (mode != null) {
                        switch ((DataSettingKey) mode) {
                            default:
                                forwardDelete = isSelfCall();
                                denied = !forwardDelete;
                                break;
                        }
                    }
                } else {
                    // only accept self call
                    localDelete = isSelfCall();
                    denied = !localDelete;
                }
            }

            // Status entries kept locally are deleted through the store for this app's own uid.
            if (localDelete) {
                synchronized (lock) {
                    count = statusStore.delete(handler, mode, selection, selectionArgs, false);
                }
            } else {
                StringBuilder builder = new StringBuilder();
                // Returns -1 when a forward was already chosen, so the switch falls to default and
                // keeps that decision.
                int modeId = buildLogPrefix(uri, forwardDelete, mode, "remove", builder);
                boolean knownDelete = tables.containsModeId(modeId);
                count = 0;
                Throwable error;
                synchronized (lock) {
                    String table = null;
                    String where = null;
                    String[] args = null;
                    switch (modeId) {
                        // Clearing the version only writes a log line; nothing is removed and the
                        // count stays 0.
                        case 102:
                            if (!isPrivilegedCaller() && !isSelfCall()) {
                                denied = true;
                                break;
                            }
                            builder.append(" ver null");
                            logEnabled = true;
                            break;

                        // Non-status URIs: own uid only; a known id is deleted remotely, otherwise
                        // rows of the local table named after the id that match the selection are
                        // deleted.
                        default:
                            if (mode == null) {
                                if (isSelfCall()) {
                                    if (knownDelete) {
                                        forwardDelete = true;
                                    } else {
                                        table = MobileDataDatabase.getModeName(modeId);
                                        args = selectionArgs;
                                        where = selection;
                                        localDelete = true;
                                    }
                                } else {
                                    denied = true;
                                }
                            }
                            break;
                    }

                    // The exception is only logged; the caller gets 0.
                    if (denied && !isSelfCall()) {
                        error = new UnsupportedOperationException(uri.toString());
                        count = 0;
                    } else {
                        boolean opened = false;
                        long time;
                        // Unlike query and update, earlier status entry errors are dropped here,
                        // since error starts from null.
                        if (forwardDelete) {
                            ProviderSession session = new ProviderSession(getContext(), "com.htc.mobiledata.global", Boolean.FALSE);
                            session.setRetryDelays(RetryConfig.RETRY_DELAYS_ALT_MS, RetryConfig.RETRY_DELAYS_MS);
                            long clearIdBeg = Binder.clearCallingIdentity();
                            time = SystemClock.elapsedRealtime();
                            try {
                                count = session.delete2(uri.getPath(), selection, selectionArgs);
                                time = SystemClock.elapsedRealtime() - time;
                                opened = true;
                                error = null;
                            } catch (Throwable th) {
                                error = th;
                            }
                            Binder.restoreCallingIdentity(clearIdBeg);
                            try {
                                session.close();
                            } catch (Throwable th) {
                                if (error == null) {
                                    error = th;
                                }
                            }
                        } else if (localDelete) {
                            // Fetched outside the try, so an open failure propagates to the
                            // caller.
                            SQLiteDatabase database = handler.getWritableDatabase();
                            time = SystemClock.elapsedRealtime();
                            try {
                                count = database.delete(table, where, args);
                                time = SystemClock.elapsedRealtime() - time;
                                opened = true;
                                error = null;
                            } catch (Throwable th) {
                                error = th;
                            }
                        } else {
                            // Neither path: a refused self call or mode 102, with nothing deleted.
                            time = 0L;
                            count = 0;
                            error = null;
                        }
                        if (opened && (logEnabled || error != null)) {
                            builder.append(" in ");
                            builder.append(time);
                            builder.append("ms");
                            if (count > 0) {
                                builder.append("(cnt=");
                                builder.append(count);
                                builder.append(')');
                            }
                        }
                    }
                }
                if (logEnabled || error != null) {
                    logResult(builder, count > 0, error);
                }
                // Notices go out after the lock is released.
                if (count > 0) {
                    notifyChangeRemote(uri);
                }
            }
        }
        return count;
    }

    /**
     * Writes a text dump for callers that are this app or hold DUMP: first every filtered status
     * entry, then the rows of mode 111's table, then the stored OMA CP records.
     */
    private void dumpInternal(PrintWriter writer) {
        if (writer != null) {
            int callingUid = Binder.getCallingUid();
            // The denial message is written to the same writer rather than thrown.
            if (callingUid != Process.myUid()
                    && getContext().checkCallingOrSelfPermission("android.permission.DUMP") != PackageManager.PERMISSION_GRANTED) {
                writer.println("Permission Denial: can't dump log from from pid=" + Binder.getCallingPid() + ", uid=" + callingUid);
            } else {
                // Entries are read one at a time under lock so each is consistent with concurrent
                // updates.
                Enum[] array = filter.filterEnums(false, true);
                long timeNow = SystemClock.elapsedRealtime();
                writer.println("MdProvider (current time=" + timeNow + ")");
                if (array != null) {
                    synchronized (lock) {
                        for (Enum mode : array) {
                            dumpSetting(writer, mode, timeNow);
                        }
                    }
                }

                writer.println("");
                // Mode 111's table name is used both as a heading and as the table to query.
                String tableName = MobileDataDatabase.getModeName(111);
                writer.println(" ----[" + tableName + "]----");
                SQLiteQueryBuilder queryBuilder = tables.newQueryBuilder(tableName, false);
                Cursor cursor = null;
                try {
                    // A failed query leaves cursor null and skips this section silently.
                    cursor = queryBuilder.query(handler.getReadableDatabase(), null, null, null, null, null, null, null);
                } catch (Throwable th) {}
                if (cursor != null) {
                    StringBuilder line = null;
                    try {
                        // Column indexes are looked up once; a missing column gives -1, and each
                        // field below handles that.
                        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                            int colSeqNo = cursor.getColumnIndex("seqNo");
                            int colSubId = cursor.getColumnIndex("subid");
                            int colSlot = cursor.getColumnIndex("slot");
                            int colType = cursor.getColumnIndex("type");
                            int colState = cursor.getColumnIndex("state");
                            int colMccMnc = cursor.getColumnIndex("lastMccMnc");
                            int colGid1 = cursor.getColumnIndex("lastGid1");
                            int colDate = cursor.getColumnIndex("date");
                            int colTime = cursor.getColumnIndex("time");
                            // Row format: "seqNo (slot.subid) state S(type): [mccmnc], gid[gid1]
                            // date, xHEX (offset=N)"; a row with seqNo 3, slot 0, subid 1, state
                            // 2, type 5, mcc "12345", null gid1 and no date or time prints "3
                            // (0.1) state 2(5): [12345], gid-".
                            do {
                                line = new StringBuilder();
                                if (colSeqNo >= 0 && !cursor.isNull(colSeqNo)) {
                                    line.append(cursor.getLong(colSeqNo));
                                } else {
                                    line.append('-');
                                }
                                line.append(' ');
                                // The parentheses appear only if either column exists; a missing
                                // column leaves its side empty, as in "(.4)".
                                if (colSlot >= 0 || colSubId >= 0) {
                                    line.append('(');
                                    if (colSlot >= 0) {
                                        if (cursor.isNull(colSlot)) {
                                            line.append('-');
                                        } else {
                                            line.append(cursor.getLong(colSlot));
                                        }
                                    }
                                    line.append('.');
                                    if (colSubId >= 0) {
                                        if (cursor.isNull(colSubId)) {
                                            line.append('-');
                                        } else {
                                            line.append(cursor.getLong(colSubId));
                                        }
                                    }
                                    line.append(')');
                                }
                                line.append(" state ");
                                if (colState >= 0 && !cursor.isNull(colState)) {
                                    line.append(cursor.getLong(colState));
                                } else {
                                    line.append('-');
                                }
                                line.append('(');
                                if (colType >= 0 && !cursor.isNull(colType)) {
                                    line.append(cursor.getLong(colType));
                                } else {
                                    line.append('-');
                                }
                                line.append(')');
                                line.append(": ");
                                line.append(columnString(cursor, colMccMnc));
                                line.append(", gid");
                                line.append(columnString(cursor, colGid1));
                                if (colDate >= 0 && !cursor.isNull(colDate)) {
                                    line.append(' ');
                                    line.append(cursor.getString(colDate));
                                }
                                if (colTime >= 0 && !cursor.isNull(colTime)) {
                                    line.append(", ");
                                    line.append(formatOffset(cursor.getLong(colTime), timeNow));
                                }
                                writer.println(line.toString());
                                // Cleared after each print so that only a row cut short by an
                                // exception is printed after the loop.
                                line = null;
                            } while (cursor.moveToNext());
                        }
                    } catch (Throwable th) {}
                    // print a row interrupted by an error
                    if (line != null) {
                        writer.println(line.toString());
                    }
                    try {
                        cursor.close();
                    } catch (Throwable th) {}
                }

                // Reads the stored OMA CP records in ascending seqno order; any failure leaves
                // list null and skips the section.
                String recordTable = null;
                LinkedList list = null;
                try {
                    ModelTable factory = new ModelTable(OmacpRecord.class, null);
                    if (factory != null) {
                        recordTable = factory.getTableName();
                        // The column list includes the raw header and data bytes, but only the
                        // metadata fields are printed.
                        list = factory.queryWithBuilder(handler.getReadableDatabase(), false, null, null,
                                new String[]{"key", "imsi", "tid", "pduType", "header", "data"}, null, null,
                                "seqno".concat(" ASC"));
                    }
                } catch (Throwable th) {}

                if (list != null && list.size() > 0) {
                    writer.println("");
                    writer.println(" ----[" + recordTable + "]----");
                    DateFormatter formatter = new DateFormatter(TAG);
                    for (OmacpRecord item : (LinkedList<OmacpRecord>) list) {
                        if (item != null) {
                            StringBuilder builder = new StringBuilder();
                            if (item.seqNo != null) {
                                builder.append(item.seqNo);
                            } else {
                                builder.append('-');
                            }
                            builder.append(" [");
                            if (item.slot != null) {
                                builder.append(item.slot);
                                builder.append('.');
                            }
                            if (item.mccmnc != null) {
                                builder.append(item.mccmnc);
                            }
                            if (item.gid1 != null) {
                                builder.append('.');
                                builder.append(item.gid1);
                            }
                            builder.append(']');
                            if (item.mime != null) {
                                builder.append(item.mime);
                            }
                            builder.append(' ');
                            // Each record prints as "seq [slot.mccmnc.gid1]mime date", then the
                            // age since its time in hex after "x", then the expiry date if one is
                            // set.
                            builder.append(formatter.formatLog(item.date));
                            if (item.time != null) {
                                builder.append('x');
                                // Unlike formatOffset, this prints the elapsed time since the
                                // record, timeNow minus time, in hex.
                                builder.append(Long.toHexString(timeNow - item.time.longValue()));
                            }
                            if (item.expire != null) {
                                builder.append(" exp.");
                                builder.append(formatter.formatLog(item.expire));
                            }
                            writer.println(builder.toString());
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts the log line and, unless split is set, matches the URI. A forwarded status entry
     * gives "forward-get [NAME]" and returns -1; otherwise "get item 104" returns 104, and an
     * unmatched URI gives "get item unknown: <uri>" with the negative id.
     */
    private int buildLogPrefix(Uri uri, boolean split, Enum mode, String action, StringBuilder builder) {
        int modeId = -1;
        if (split) {
            builder.append("forward-");
            builder.append(action);
            builder.append(' ');
            if (mode != null) {
                builder.append('[');
                builder.append(mode.name());
                builder.append(']');
            } else {
                builder.append("all");
            }
        } else {
            builder.append(action);
            builder.append(" item ");

            // Matched only here, so each caller's switch depends on this method to learn the id.
            modeId = tables.matchUri(uri);
            if (modeId >= 0) {
                builder.append(modeId);
            } else {
                builder.append("unknown: ");
                builder.append(uri);
            }
        }
        return modeId;
    }

    /**
     * Appends "uid/pid" of the Binder caller, then "/serial" of this process's own user, but only
     * when that serial is nonzero, so on the primary user the line ends at the pid.
     */
    private void appendUser(StringBuilder builder) {
        if (builder != null) {
            builder.append(Binder.getCallingUid());
            builder.append('/');
            builder.append(Binder.getCallingPid());

            Long serial = null;
            try {
                UserManager manager = (UserManager) getContext().getSystemService(Context.USER_SERVICE);
                if (manager != null) {
                    UserHandle user = Process.myUserHandle();
                    if (user != null) {
                        serial = manager.getSerialNumberForUser(user);
                    }
                }
            } catch (Throwable th) {}
            // A failed user service lookup leaves serial null and omits the part.
            if (serial != null && serial.longValue() != 0L) {
                builder.append('/');
                builder.append(serial.longValue());
            }
        }
    }

    /**
     * Finishes a log line with the caller identity; an error logs as a warning when the operation
     * still produced a result and as an error when it did not, and a line without an error logs at
     * debug level.
     */
    private void logResult(StringBuilder builder, boolean result, Throwable th) {
        if (builder != null) {
            builder.append(", user");
            appendUser(builder);
            if (th != null) {
                if (result) {
                    Log.w(TAG, builder.toString(), th);
                } else {
                    Log.e(TAG, builder.toString(), th);
                }
            } else {
                Log.d(TAG, builder.toString());
            }
        }
    }

    /**
     * True for calls from this app's own uid, including in-process calls that are not Binder
     * transactions.
     */
    private boolean isSelfCall() {
        return Binder.getCallingUid() == Process.myUid();
    }

    private boolean isPhoneCaller() {
        return Binder.getCallingUid() == Process.PHONE_UID;
    }

    private boolean isSystemCaller() {
        return Binder.getCallingUid() == Process.SYSTEM_UID;
    }

    /**
     * Either the phone or the system uid; the checks below treat both as fully trusted callers.
     */
    private boolean isPrivilegedCaller() {
        final int uid = Binder.getCallingUid();
        return uid == Process.PHONE_UID || uid == Process.SYSTEM_UID;
    }

    // caller signed with the same key as the phone process
    private boolean isPlatformSignatureCheck() {
        // Compares the signing certificates of the phone uid and the caller; a null package
        // manager counts as no match.
        PackageManager packageManager = getContext().getPackageManager();
        return packageManager != null
                && packageManager.checkSignatures(Process.PHONE_UID, Binder.getCallingUid()) == PackageManager.SIGNATURE_MATCH;
    }

    /**
     * checkCallingPermission is denied when no IPC is being handled, so in-process calls rely on
     * isSelfCall instead.
     */
    private boolean hasPermission(String permission) {
        return getContext().checkCallingPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private Cursor buildSettingCursor(String key, String[] projection, boolean timeEnabled) {
        String[] value;
        if (projection == null) {
            if (timeEnabled) {
                projection = new String[]{"data", "time"};
            } else {
                projection = new String[]{"data"};
            }
            value = timeEnabled ? new String[]{key, null} : new String[]{key};
        } else if (projection != null && projection.length > 0) {
            value = new String[projection.length];
            Integer modeIndex = MobileDataUtils.indexOf("data", projection);
            if (modeIndex != null) {
                value[modeIndex.intValue()] = key;
            }
        } else {
            value = null;
            projection = null;
        }
        MatrixCursor cursor;
        if (value != null) {
            cursor = new MatrixCursor(projection);
            cursor.addRow(value);
        } else {
            cursor = null;
        }
        return cursor;
    }

    /**
     * Resolves the platform API level once under lock; if the helper returns null the field stays
     * null, this returns 0, and it is queried again next time.
     */
    private int getApiLevel() {
        synchronized (lock) {
            if (apiLevel == null) {
                apiLevel = MobileDataUtils.getApiLevel();
            }
        }
        return apiLevel != null ? apiLevel.intValue() : 0;
    }

    /**
     * Sends a change notice for uri and returns any failure, which every caller ignores. From API
     * level 23 it broadcasts a notifyChange request to the phone package under the APP_PLATFORM
     * permission; earlier it calls telephonyHelper, and if that is null it does nothing and
     * returns null.
     */
    Throwable notifyChangeRemote(Uri uri) {
        Throwable cause = null;
        if (getApiLevel() >= 23) {
            // Cleared so the broadcast is sent with this app's identity whatever the caller holds;
            // restored after the send, even if the forwarder could not be built.
            long timeBeg = Binder.clearCallingIdentity();

            Intent intent = new Intent("com.htc.mobiledata.action.TO_PHONE");
            intent.setPackage("com.android.phone");
            intent.putExtra("REQUEST", "notifyChange");
            if (uri != null) {
                intent.putExtra("uri", uri.toString());
            }

            IntentForwarder forwarder = null;
            try {
                // A construction failure is kept as the returned cause and skips the send.
                forwarder = new IntentForwarder(0, intent, 2);
            } catch (Throwable th) {
                cause = th;
            }
            if (forwarder != null) {
                cause = forwarder.sendBroadcast(getContext(), "com.htc.permission.APP_PLATFORM", false);
            }

            Binder.restoreCallingIdentity(timeBeg);
        } else if (telephonyHelper != null) {
            // The helper call also runs with this app's identity, for the same reason as the
            // broadcast branch.
            long timeBeg = Binder.clearCallingIdentity();
            cause = telephonyHelper.notifyChange(uri);
            Binder.restoreCallingIdentity(timeBeg);
        }
        return cause;
    }

    /**
     * Starts MobileDataService with an explicit intent carrying the int event and optional brief
     * and detail extras; a failed startService is returned rather than thrown, and all callers
     * ignore it.
     */
    private Throwable sendRequest(int event, String brief, Parcelable detail) {
        Context context = getContext();
        Intent intent = new Intent();
        intent.setAction("com.htc.mobiledata.intent.REQUEST");
        intent.setPackage(context.getPackageName());
        // setClass overrides any component the package alone would resolve, so the intent always
        // targets MobileDataService in this app.
        intent.setClass(context, MobileDataService.class);
        intent.putExtra("event", event);
        if (brief != null) {
            intent.putExtra("brief", brief);
        }
        if (detail != null) {
            intent.putExtra("detail", detail);
        }
        Throwable cause = null;
        try {
            context.startService(intent);
        } catch (Throwable th) {
            cause = th;
        }
        return cause;
    }

    /**
     * Builds the list of broadcast actions the service should receive, one {action, scheme,
     * permission, user, type} row each. Custom rows always come first; platform and telephony
     * actions are added only from API level 21; feature-gated rows and the WAP push entries
     * follow.
     */
    private Cursor buildActionsCursor() {
        MatrixCursor cursor = new MatrixCursor(new String[]{"action", "scheme", "permission", "user", "type"});
        int apiLevel = getApiLevel();

        // Rows whose action is null are skipped, which drops the leading null row and every
        // isFakeEnabled entry on this build.
        for (String[] rows : customActions) {
            if (rows != null && rows[0] != null) {
                cursor.addRow(rows);
            }
        }

        if (apiLevel >= 21) {
            for (String[] rows : systemActions) {
                if (rows != null && rows[0] != null) {
                    cursor.addRow(rows);
                }
            }

            // Action strings are read by reflection from the platform classes, so fields that do
            // not exist on a given build add no row.
            for (String name : preciseConnectionActions) {
                if (!TextUtils.isEmpty(name)) {
                    String action = MobileDataUtils.readStaticString("android.telephony.TelephonyManager", name);
                    if (!TextUtils.isEmpty(action)) {
                        cursor.addRow(new String[]{action, null, null, null, null});
                    }
                }
            }

            for (String name : telephonyActions) {
                if (!TextUtils.isEmpty(name)) {
                    String action = MobileDataUtils.readStaticString("com.android.internal.telephony.TelephonyIntents", name);
                    if (!TextUtils.isEmpty(action)) {
                        cursor.addRow(new String[]{action, null, null, null, null});
                    }
                }
            }

            // The result of this call is ignored and its failure is swallowed.
            try {
                MultiUserHelper.isMultipleUsersSupported(getContext());
            } catch (Throwable th) {}

            // These rows carry "*" in the user column, unlike every other row.
            for (String name : userActions) {
                if (!TextUtils.isEmpty(name)) {
                    String action = MobileDataUtils.readStaticString("android.content.Intent", name);
                    if (!TextUtils.isEmpty(action)) {
                        cursor.addRow(new String[]{action, null, null, "*", null});
                    }
                }
            }


            cursor.addRow(new String[]{"com.htc.mobiledata.action.DIALOG", null, "com.htc.permission.APP_PLATFORM", null, null});
        }

        // The fake customization row only follows when isFakeEnabled is on, which it never is
        // here.
        if (MobileDataFeatures.isCdmaChameleonEnabled()) {
            cursor.addRow(new String[]{"com.htc.android.omadm.customization", null,
                    "com.htc.permission.vdmc.ACCESS_HTCDM_PROPERTY", null, null});
            if (isFakeEnabled()) {
                cursor.addRow(new String[]{"com.htc.mobiledata.FAKE_CUSTOMIZATION_CHANGED", null, null, null, null});
            }
        }
        if (MobileDataFeatures.dataErrorFeature.isEnabled()) {
            cursor.addRow(new String[]{"com.htc.intent.action.REPORT_DATA_CONNECTION_ERROR_CODE", null,
                    "com.htc.permission.APP_PLATFORM", null, null});
            if (isFakeEnabled()) {
                cursor.addRow(new String[]{"com.htc.mobiledata.FAKE_DATA_CONNECTION_ERROR_CODE", null, null, null, null});
            }
            cursor.addRow(new String[]{"com.htc.mobiledata.action.LTE_EMM_CAUSE_CODE", null,
                    "com.htc.permission.APP_PLATFORM", null, null});
        }
        if (MobileDataFeatures.isCdmaSubscriptionSupported()) {
            cursor.addRow(new String[]{"com.htc.intent.action.PCO_STATE_CHANGED", null,
                    "com.htc.permission.APP_PLATFORM", null, null});
        }
        if (MobileDataFeatures.isSrlteSupported()) {
            cursor.addRow(new String[]{"com.htc.intent.action.FOREGROUND_AP_INFO", null,
                    "com.htc.permission.APP_PLATFORM", null, null});
        }
        if (MobileDataFeatures.cpaFeature.isEnabled()) {
            cursor.addRow(new String[]{"com.kddi.android.cpa.CONNECTIVITY_CHANGE", null,
                    "com.kddi.android.permission.MANAGE_CPA", null, null});
            cursor.addRow(new String[]{"com.htc.intent.action.CPA_MANAGER", null, "com.htc.permission.APP_PLATFORM",
                    null, null});
        }
        String action = MobileDataUtils.readStaticString("android.provider.Telephony$Sms$Intents", "WAP_PUSH_RECEIVED_ACTION");
        if (!TextUtils.isEmpty(action)) {
            cursor.addRow(new String[]{action, null, null, null, "application/*"});
            cursor.addRow(new String[]{action, null, null, null, "text/*"});
        }
        return cursor;
    }

    /**
     * Maps a broadcast action to its service event number, building the table on first use;
     * several actions share a number, so both the SIM state and subscription record actions map to
     * 11, and an unmapped action returns null.
     */
    private Integer lookupActionId(String action) {
        if (intentActionMap == null) {
            intentActionMap = new HashMap<>();
            intentActionMap.put("android.intent.action.LOCALE_CHANGED", 7);
            intentActionMap.put("android.intent.action.AIRPLANE_MODE", 8);
            intentActionMap.put("android.intent.action.PHONE_STATE", 24);
            intentActionMap.put("com.htc.mobiledata.FAKE_BOOTUP", 1);
            intentActionMap.put("com.htc.mobiledata.FAKE_OOBE_DONE", 16);
            intentActionMap.put("com.htc.mobiledata.FAKE_ROSIE_DONE", 17);
            intentActionMap.put("com.htc.mobiledata.FAKE_QUICK_BOOT", 18);
            // Platform action strings are read by reflection and only added when present, so on
            // builds without a field that action maps to nothing.
            String actionValue = MobileDataUtils.readStaticString("com.android.internal.telephony.TelephonyIntents", "ACTION_SERVICE_STATE_CHANGED");
            if (actionValue != null) {
                intentActionMap.put(actionValue, 9);
            }
            intentActionMap.put("com.htc.mobiledata.FAKE_SERVICE_STATE", 9);
            actionValue = MobileDataUtils.readStaticString("com.android.internal.telephony.TelephonyIntents", "ACTION_RADIO_TECHNOLOGY_CHANGED");
            if (actionValue != null) {
                intentActionMap.put(actionValue, 30);
            }
            intentActionMap.put("com.htc.mobiledata.FAKE_PHONE_TYPE", 30);
            actionValue = MobileDataUtils.readStaticString("com.android.internal.telephony.TelephonyIntents", "ACTION_SIM_STATE_CHANGED");
            if (actionValue != null) {
                intentActionMap.put(actionValue, 11);
            }
            actionValue = MobileDataUtils.readStaticString("com.android.internal.telephony.TelephonyIntents", "ACTION_SUBINFO_RECORD_UPDATED");
            if (actionValue != null) {
                intentActionMap.put(actionValue, 11);
            }
            intentActionMap.put("com.htc.mobiledata.FAKE_SIM_STATE", 11);
            intentActionMap.put("com.htc.intent.action.CUSTOMIZATION_CHANGE", 20);
            intentActionMap.put("com.htc.mobiledata.FAKE_CUSTOMIZATION_CHANGED", 20);
            intentActionMap.put("com.htc.mobiledata.action.SettingsProvider", 25);
            actionValue = MobileDataUtils.readStaticString("com.android.internal.telephony.TelephonyIntents",
                    "ACTION_DEFAULT_DATA_SUBSCRIPTION_CHANGED");
            if (actionValue != null) {
                intentActionMap.put(actionValue, 26);
            }
            intentActionMap.put("com.htc.mobiledata.FAKE_DATA_SLOT", 26);
            intentActionMap.put("com.htc.intent.action.REPORT_DATA_CONNECTION_ERROR_CODE", 28);
            intentActionMap.put("com.htc.mobiledata.FAKE_DATA_CONNECTION_ERROR_CODE", 28);
            intentActionMap.put("com.htc.android.omadm.customization", 29);
            intentActionMap.put("com.htc.mobiledata.FAKE_OMADM_CUSTOMIZE", 29);
            intentActionMap.put("com.htc.mobiledata.action.LTE_EMM_CAUSE_CODE", 31);
            intentActionMap.put("com.htc.mobiledata.action.MIP_ERROR", 32);
            intentActionMap.put("android.net.conn.CONNECTIVITY_CHANGE", 43);
            intentActionMap.put("com.htc.mobiledata.action.ERI_INFO", 35);
            intentActionMap.put("com.htc.intent.action.PCO_STATE_CHANGED", 45);
            intentActionMap.put("com.htc.mobiledata.FAKE_PCO_STATE_CHANGED", 45);
            intentActionMap.put("com.htc.intent.action.CPA_MANAGER", 46);
            intentActionMap.put("com.htc.mobiledata.action.RESET_NETWORK_SETTINGS", 52);
            intentActionMap.put("com.htc.intent.action.FOREGROUND_AP_INFO", 54);
            intentActionMap.put("android.net.wifi.STATE_CHANGE", 55);
            actionValue = MobileDataUtils.readStaticString("android.content.Intent", "ACTION_USER_ADDED");
            if (actionValue != null) {
                intentActionMap.put(actionValue, 47);
            }
            actionValue = MobileDataUtils.readStaticString("android.content.Intent", "ACTION_USER_SWITCHED");
            if (actionValue != null) {
                intentActionMap.put(actionValue, 48);
            }
            actionValue = MobileDataUtils.readStaticString("android.content.Intent", "ACTION_USER_REMOVED");
            if (actionValue != null) {
                intentActionMap.put(actionValue, 49);
            }
            actionValue = MobileDataUtils.readStaticString("android.provider.Telephony$Sms$Intents", "WAP_PUSH_RECEIVED_ACTION");
            if (actionValue != null) {
                intentActionMap.put(actionValue, 51);
            }
        }
        // After the first call the map is never null, so this check only guards the lookup itself.
        return intentActionMap != null ? intentActionMap.get(action) : null;
    }

    /**
     * Lists the settings paths that hold mobile data and roaming state as {authority, path} rows,
     * using the global namespace from API level 17 and the secure namespace when the global name
     * is missing or the API is older; for example, API level 16 yields only "secure/" rows.
     */
    private Cursor buildSettingsPathCursor() {
        String roaming = null;
        MatrixCursor cursor = new MatrixCursor(new String[]{"authority", "path"});
        int apiLevel = getApiLevel();

        String mobileData;
        // Each setting gets exactly one row, from the global or the secure namespace, never both.
        if (apiLevel >= 17) {
            mobileData = MobileDataUtils.readStaticString("android.provider.Settings$Global", "MOBILE_DATA");
            if (mobileData != null) {
                cursor.addRow(new String[]{"settings", "global/".concat(mobileData)});
            }
        } else {
            mobileData = null;
        }
        if (mobileData == null) {
            String secure = MobileDataUtils.readStaticString("android.provider.Settings$Secure", "MOBILE_DATA");
            if (secure != null) {
                cursor.addRow(new String[]{"settings", "secure/".concat(secure)});
            }
        }

        if (apiLevel >= 17) {
            roaming = MobileDataUtils.readStaticString("android.provider.Settings$Global", "DATA_ROAMING");
            if (roaming != null) {
                cursor.addRow(new String[]{"settings", "global/".concat(roaming)});
            }
        }
        if (roaming == null) {
            String secure = MobileDataUtils.readStaticString("android.provider.Settings$Secure", "DATA_ROAMING");
            if (secure != null) {
                cursor.addRow(new String[]{"settings", "secure/".concat(secure)});
            }
        }

        // The fixed per-slot and preference paths are always added last, in table order.
        for (String[] elements : settingsPaths) {
            if (elements != null) {
                cursor.addRow(elements);
            }
        }
        return cursor;
    }

    /**
     * Copies one key from the values into the bundle using the requested type, and returns true
     * when the key exists and the type is one of the five supported. For Long, Integer and
     * Boolean, a value that cannot be converted is left out yet still returns true; String and
     * byte[] may put null.
     */
    private boolean copyValue(ContentValues contentValues, Bundle extras, String key, Class type) {
        boolean ret = false;
        do {
            // Any null argument returns false and copies nothing.
            if (contentValues == null || extras == null || key == null || type == null) {
                break;
            }
            final boolean contains = contentValues.containsKey(key);
            ret = contains;
            if (!contains) {
                break;
            }
            if (type == String.class) {
                extras.putString(key, contentValues.getAsString(key));
            } else if (type == Long.class) {
                Long value = contentValues.getAsLong(key);
                if (value != null) {
                    extras.putLong(key, value.longValue());
                }
            } else if (type == Integer.class) {
                Integer value = contentValues.getAsInteger(key);
                if (value != null) {
                    extras.putInt(key, value.intValue());
                }
            } else if (type == Boolean.class) {
                Boolean value = contentValues.getAsBoolean(key);
                if (value != null) {
                    extras.putBoolean(key, value.booleanValue());
                }
            } else if (type == byte[].class) {
                extras.putByteArray(key, contentValues.getAsByteArray(key));
            } else {
                // Unsupported classes leave the bundle unchanged and report false.
                ret = false;
                break;
            }
            ret = true;
        } while (false);
        return ret;
    }

    /**
     * Null-tolerant getters: a null ContentValues or any exception from the conversion gives null
     * instead of throwing.
     */
    private Integer getIntegerValue(ContentValues values, String key) {
        Integer value = null;
        if (values != null) {
            try {
                value = values.getAsInteger(key);
            } catch (Throwable th) {}
        }
        return value;
    }

    private Long getLongValue(ContentValues values, String key) {
        Long value = null;
        if (values != null) {
            try {
                value = values.getAsLong(key);
            } catch (Throwable th) {}
        }
        return value;
    }

    private String getStringValue(ContentValues values, String key) {
        String value = null;
        if (values != null) {
            try {
                value = values.getAsString(key);
            } catch (Throwable th) {}
        }
        return value;
    }

    // accepts "true"/"false" in any case, or 1/0
    private Boolean parseBooleanSetting(Enum mode, ContentValues values) {
        // The checks run in order: "false" in any case, then "true" in any case, then a number, so
        // "TRUE" gives TRUE, "0" gives FALSE and "2" gives null. An empty or missing value returns
        // null.
        Boolean data = null;

        String value = getStringValue(values, "data");
        if (!TextUtils.isEmpty(value)) {
            if (data == null) {
                data = Boolean.FALSE;
                if (!value.equalsIgnoreCase(data.toString())) {
                    data = null;
                }
            }

            if (data == null) {
                data = Boolean.TRUE;
                if (!value.equalsIgnoreCase(data.toString())) {
                    data = null;
                }
            }

            if (data == null) {
                // A non-numeric string such as "yes" throws NumberFormatException here;
                // updateInternal catches it and refuses the update.
                Long number = Long.valueOf(value);
                switch (number.intValue()) {
                    case 0: {
                        data = Boolean.FALSE;
                        break;
                    }
                    case 1: {
                        data = Boolean.TRUE;
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        return data;
    }

    /**
     * Cached under lock after the first successful reflective read; the phone and slot keys below
     * follow the same pattern.
     */
    private String getSubscriptionKey() {
        synchronized (lock) {
            if (subscriptionKey == null) {
                subscriptionKey = MobileDataUtils.readStaticString("com.android.internal.telephony.PhoneConstants", "SUBSCRIPTION_KEY");
            }
            return subscriptionKey;
        }
    }

    private String getPhoneKey() {
        synchronized (lock) {
            if (phoneKey == null) {
                phoneKey = MobileDataUtils.readStaticString("com.android.internal.telephony.PhoneConstants", "PHONE_KEY");
            }
            return phoneKey;
        }
    }

    private String getSlotKey() {
        synchronized (lock) {
            if (slotKey == null) {
                slotKey = MobileDataUtils.readStaticString("com.android.internal.telephony.PhoneConstants", "SLOT_KEY");
            }
            return slotKey;
        }
    }

    /**
     * True only for the phone uid, and then only if the calling package is the phone package or
     * cannot be resolved.
     */
    private boolean isAppPlatformUid(int uid) {
        boolean found = false;
        if (uid == Process.PHONE_UID) {
            found = true;
        }

        // The package is only looked up for the phone uid; a null result keeps the uid check
        // alone.
        final String packageName = found ? ProviderTable.getCallingPackage(this) : null;

        // only the phone package counts among callers with the phone uid
        if (packageName != null) {
            if (!TextUtils.equals(packageName, "com.android.phone")) {
                found = false;
            }
        }
        return found;
    }

    // builds the caller flags {platform app, may configure mobile networks, data roaming restricted}
    private ColumnSelection buildSettingBundle(String selection, String[] selectionArgs, int uid, boolean checkUserRestriction) {
        // Flag order is fixed: index 0 is the platform app flag, 1 the permission to configure
        // mobile networks, 2 the data roaming restriction, each as "1" or "0".
        String[] values = new String[3];
        values[0] = isAppPlatformUid(uid) ? "1" : "0";

        int apiLevel = getApiLevel();
        boolean status;
        // The configure check runs only when the caller asked for it, the API level is 17 or
        // higher and the helper exists; otherwise configuring counts as allowed.
        if (checkUserRestriction && apiLevel >= 17 && telephonyHelper != null) {
            // The restriction name is resolved once by reflection, with the literal as fallback
            // when the field is missing.
            if (disallowConfigKey == null) {
                ReflectionHelper helper = new ReflectionHelper(null, null);
                try {
                    disallowConfigKey = (String) helper.getFieldValue("android.os.UserManager", "DISALLOW_CONFIG_MOBILE_NETWORKS", (Object) null);
                } catch (Throwable th) {}
                if (disallowConfigKey == null) {
                    disallowConfigKey = "no_config_mobile_networks";
                }
            }
            status = true;
            try {
                // Restricted users get "0"; a SecurityException or any other failure leaves the
                // default "1".
                status = !telephonyHelper.isRestrictedForUser(uid, disallowConfigKey).booleanValue();
            } catch (SecurityException ex) {
                if (isFakeEnabled()) {
                    Log.e(TAG, "[" + uid + "] unable to access UM", ex);
                }
                status = true;
            } catch (Throwable th) {}
        } else {
            status = true;
        }
        values[1] = status ? "1" : "0";

        // Runs whether or not checkUserRestriction was set; if the helper is null or throws, this
        // flag stays null.
        try {
            values[2] = telephonyHelper.isRestrictedForUser(uid, "no_data_roaming").booleanValue() ? "1" : "0";
        } catch (Throwable th) {}

        // The three flags are combined with the caller's own selection and arguments into the
        // query sent to the global provider; for the phone package on an unrestricted user the
        // flags are "1", "1", "0".
        ColumnSelection columnBundle = MobileDataDatabase.newCallerBuilder();
        columnBundle.setSelectionFromValues(values, selection, selectionArgs);
        return columnBundle;
    }

    /**
     * Removes a known permission prefix, keeping the dot that follows it, so
     * "com.htc.permission.APP_PLATFORM" becomes ".APP_PLATFORM"; other strings pass unchanged and
     * null or empty returns null.
     */
    private String stripPermissionPrefix(String value) {
        String permission = null;
        if (value != null && value.length() > 0) {
            permission = value;
            for (String prefix : permissionPrefixes) {
                if (!TextUtils.isEmpty(prefix) && value.startsWith(prefix)) {
                    permission = value.substring(prefix.length());
                }
            }
        }
        return permission;
    }

    /**
     * Formats a time in hex with its distance from the reference, so time 4096 and reference 5000
     * give "x1000 (offset=-904)".
     */
    private String formatOffset(long time, long time0) {
        return "x" + Long.toHexString(time) + " (offset=" + (time - time0) + ")";
    }

    /**
     * Returns "_" for a missing column, "-" for a null value and "[value]" otherwise, so the dump
     * can tell the cases apart.
     */
    private String columnString(Cursor cursor, int index) {
        String data = "_";
        if (index >= 0) {
            data = cursor.getString(index);
            data = data != null ? "[" + data + "]" : "-";
        }
        return data;
    }

    /**
     * Prints one status entry as "NAME [value] extra", where extra is a Date, a Long shown as hex
     * with its offset from timeNow, or "..." for any other type; the line is printed only if the
     * value or resolved object is non-null, and an error is printed only when isFakeEnabled is on.
     */
    private Throwable dumpSetting(PrintWriter printer, Enum mode, long timeNow) {
        Throwable cause = null;
        if (mode != null) {
            StringBuilder builder = new StringBuilder();
            builder.append(mode.name());
            builder.append(' ');
            try {
                // Loads the entry the same way the per-trip roaming query does.
                DbStatusStore status = new DbStatusStore(statusStore, "status", mode, TAG);
                if (status.load(handler)) {
                    String value = status.getValue();
                    // The store is cast to StatusHolder to get the resolved object; a failed cast
                    // is caught below like any other error.
                    Object resolved = ((StatusHolder) status).getResolved(false);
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
                                long time = (Long) resolved;
                                builder.append('x');
                                builder.append(Long.toHexString(time));
                                builder.append(" (offset=");
                                builder.append(time - timeNow);
                                builder.append(')');
                            } else {
                                builder.append("...");
                            }
                        }
                        printer.println(builder.toString());
                    }
                    cause = null;
                } else {
                    // A load failure reports the store's own error instead of throwing.
                    cause = status.getError();
                }
            } catch (Throwable th) {
                cause = ReflectionHelper.unwrapThrowable(th);
            }

            // The error is appended to the entry name only when isFakeEnabled is on, so on this
            // build failures are returned but never printed.
            if (cause != null && isFakeEnabled()) {
                printer.println(builder.append(cause).toString());
            }
        }
        return cause;
    }

    /**
     * Constant false, so every fake action, fake-only log line and fake-gated branch in this class
     * is off.
     */
    static final boolean isFakeEnabled() {
        return false;
    }

    /**
     * Reads the flag on every call, so a change to it takes effect on the next request.
     */
    static final boolean isDebugEnabled() {
        return DebugConfig.debugEnabled;
    }
}
