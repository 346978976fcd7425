/*
 * Exposes two control paths to other apps, active only while MobileDataFeatures.cpaFeature is
 * enabled. A query on /getConnStatus reads the connection-status table through a ProviderSession
 * on another provider, filtered by the caller's uid, pid and package. An insert or update on
 * /changeMode copies selected ContentValues plus the caller's identity into a Bundle and hands it
 * to MobileDataService as a started-service request. Every other path, and delete and getType,
 * yield null or zero.
 */
package com.htc.mobiledata.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.htc.apputil.DebugConfig;
import com.htc.apputil.ProviderSession;
import com.htc.apputil.ProviderTable;
import com.htc.mobiledata.MobileDataService;
import com.htc.mobiledata.MobileDataFeatures;
import com.htc.mobiledata.RetryConfig;

public class MobileDataKddiProvider extends ContentProvider {

    private static final String LOG = "MdProvKddi";
    private static final boolean DEBUG = false;

    @Override
    public boolean onCreate() {
        if (isDebug() || isLoggableBuild()) {
            Log.d(LOG, "onCreate");
        }
        // The provider reports itself ready unconditionally; no set-up happens here.
        boolean ready = isReady();
        return ready;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given for any URI.
        String result = getTypeForUri(uri);
        return result;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor result = queryKddi(uri, projection, selection, selectionArgs, sortOrder);
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri result = insertKddi(uri, values);
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rowsUpdated = updateKddi(uri, values, selection, selectionArgs);
        return rowsUpdated;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rowsDeleted = deleteKddi(uri, selection, selectionArgs);
        return rowsDeleted;
    }

    @Override
    public void shutdown() {
        super.shutdown();
        // Logs on every shutdown, without the debug check used in onCreate.
        Log.d(LOG, "shutdown");
    }

    private boolean isReady() {
        boolean ready = true;
        return ready;
    }

    private String getTypeForUri(Uri uri) {
        String type = null;
        return type;
    }

    private Cursor queryKddi(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        Cursor result = null;
        if (uri != null) {
            // With the feature off, every query returns null without looking at the path.
            if (MobileDataFeatures.cpaFeature.isEnabled()) {
                long startTime = SystemClock.elapsedRealtime();
                String ctrlPath = uri.getPath();

                // Only the exact path /getConnStatus is served; a trailing slash or any other path
                // gives null.
                if (TextUtils.equals(ctrlPath, "/getConnStatus")) {
                    Throwable failure = null;
                    Context context = getContext();
                    ProviderSession dataSession = new ProviderSession(context,
                            "com.htc.mobiledata.global", Boolean.FALSE);
                    // Retry delays from RetryConfig are set on the session before it queries.
                    dataSession.setRetryDelays(RetryConfig.RETRY_DELAYS_ALT_MS,
                            RetryConfig.RETRY_DELAYS_MS);
                    // The caller's uid, pid and package are read before clearCallingIdentity,
                    // because after that call Binder reports this process as the caller.
                    String[] selectionArgs2 = new String[]{
                            Integer.toString(Binder.getCallingUid()),
                            Integer.toString(Binder.getCallingPid()),
                            ProviderTable.getCallingPackage(this)
                    };
                    // The status table is read with this process's identity
                    long backup = Binder.clearCallingIdentity();
                    // An error from query2 is kept in failure rather than thrown, so identity is
                    // always restored and the session always closed.
                    try {
                        result = dataSession.query2("kddiGetConnStatus",
                                null, "UID = ? AND PID = ? AND PACKAGE = ?", selectionArgs2, null);
                    } catch (Throwable thr) {
                        if (failure == null) {
                            failure = thr;
                        }
                    }
                    Binder.restoreCallingIdentity(backup);
                    try {
                        dataSession.close();
                    } catch (Throwable thr) {
                        if (failure == null) {
                            failure = thr;
                        }
                    }

                    // Timing and failure are logged only when isDebug is set; a failed query
                    // reaches the client as a null cursor.
                    long endTime = SystemClock.elapsedRealtime();
                    if (isDebug()) {
                        Log.d(LOG, ctrlPath + " query completed, " + (endTime - startTime) + "ms",
                                failure);
                    }
                }
            }
        }
        return result;
    }

    private Uri insertKddi(Uri uri, ContentValues values) {
        Uri inserted = null;
        if (uri != null) {
            if (MobileDataFeatures.cpaFeature.isEnabled()) {
                long startTime = SystemClock.elapsedRealtime();
                String ctrlPath = null;
                if (uri != null) {
                    ctrlPath = uri.getPath();
                }
                Throwable failure = null;

                // The returned URI echoes the request and adds query parameters: the action string
                // under Intent's canonical class name, the target package, the permission, and
                // monitorTid from buildChangeModeBundle. Example: with authType present the URI
                // ends in monitorTid=100, and without it monitorTid is empty.
                if (TextUtils.equals(ctrlPath, "/changeMode")) {
                    Uri.Builder internalUri = new Uri.Builder();
                    internalUri.scheme(uri.getScheme());
                    internalUri.authority(uri.getAuthority());
                    internalUri.path(uri.getPath());
                    internalUri.appendQueryParameter(Intent.class.getCanonicalName(),
                            "com.kddi.android.cpa.CONNECTIVITY_CHANGE");
                    internalUri.appendQueryParameter("setPackage",
                            "com.android.phone");
                    internalUri.appendQueryParameter("monitorPermission", "com.htc.permission.APP_PLATFORM");
                    // Must run before build(), since it appends monitorTid to internalUri.
                    Parcelable detail = buildChangeModeBundle(values, internalUri);
                    // Event 37 carries the bundle; the URI is returned only when startService did
                    // not throw.
                    failure = sendRequest(37, null, detail);
                    if (failure == null) {
                        inserted = internalUri.build();
                    }
                }

                long endTime = SystemClock.elapsedRealtime();
                // Logs on failure even without debug; with debug, a success shows the full query
                // string instead of "started".
                if (failure != null || isDebug()) {
                    StringBuilder msg = new StringBuilder();
                    msg.append(ctrlPath);
                    msg.append(" insert ");
                    if (inserted == null) {
                        msg.append("aborted");
                    } else if (isDebug()) {
                        msg.append(inserted.getQuery());
                    } else {
                        msg.append("started");
                    }
                    msg.append(", ");
                    msg.append(endTime - startTime);
                    msg.append("ms");
                    Log.d(LOG, msg.toString(), failure);
                }
            }
        }
        return inserted;
    }

    private int updateKddi(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        int rowsUpdated = 0;
        if (uri != null) {
            if (MobileDataFeatures.cpaFeature.isEnabled()) {
                long startTime = SystemClock.elapsedRealtime();
                String ctrlPath = null;
                if (uri != null) {
                    ctrlPath = uri.getPath();
                }
                Throwable failure = null;

                // Same request as insert but with no URI to fill, so no monitorTid is produced,
                // and selection and its args play no part. One row is reported when the service
                // start succeeded, zero otherwise.
                if (TextUtils.equals(ctrlPath, "/changeMode")) {
                    Parcelable detail = buildChangeModeBundle(values, null);
                    failure = sendRequest(37, null, detail);
                    if (failure == null) {
                        rowsUpdated = 1;
                    }
                }

                long endTime = SystemClock.elapsedRealtime();
                if (failure != null || isDebug()) {
                    StringBuilder msg = new StringBuilder();
                    msg.append(ctrlPath);
                    msg.append(" update ");
                    if (rowsUpdated == 0) {
                        msg.append("aborted");
                    } else {
                        msg.append("started");
                    }
                    msg.append(", ");
                    msg.append(endTime - startTime);
                    msg.append("ms");
                    Log.d(LOG, msg.toString(), failure);
                }
            }
        }
        return rowsUpdated;
    }

    /**
     * Nothing is deleted for any URI.
     */
    private int deleteKddi(Uri uri, String selection, String[] selectionArgs) {
        int rowsDeleted = 0;
        return rowsDeleted;
    }

    /**
     * Returns true when values holds the column and type is String, Long, Integer or Boolean. It
     * does so even if a numeric or Boolean value is null or cannot be converted, in which case
     * nothing is put. A String column is always put, possibly as null, and any other type gives
     * false. Example: authType stored as "x" makes getAsInteger return null, so the bundle lacks
     * authType but true is still returned.
     */
    private boolean copyValue(ContentValues values, Bundle bundle, String column, Class type) {
        boolean changed = false;
        if (values != null) {
            if (bundle != null) {
                if (column != null) {
                    if (type != null) {
                        changed = values.containsKey(column);
                        if (changed) {
                            if (type == String.class) {
                                String textValue = values.getAsString(column);
                                bundle.putString(column, textValue);
                            } else if (type == Long.class) {
                                Long numValue = values.getAsLong(column);
                                if (numValue != null) {
                                    bundle.putLong(column, numValue.longValue());
                                }
                            } else if (type == Integer.class) {
                                Integer numValue = values.getAsInteger(column);
                                if (numValue != null) {
                                    bundle.putInt(column, numValue.intValue());
                                }
                            } else if (type == Boolean.class) {
                                Boolean flag = values.getAsBoolean(column);
                                if (flag != null) {
                                    bundle.putBoolean(column, flag.booleanValue());
                                }
                            } else {
                                changed = false;
                            }
                        }
                    }
                }
            }
        }
        return changed;
    }

    // Collects the change-mode values and the caller identity for the service request
    private Parcelable buildChangeModeBundle(ContentValues values, Uri.Builder internalUri) {
        Bundle detail = new Bundle();
        String monitorId = null;

        copyValue(values, detail, "mode", String.class);
        // The APN block runs whenever values contains authType, even if it is not convertible, and
        // sets monitorId to "100". Missing dns1, dns2, proxyHost and proxyPort are filled with ""
        // so the receiver always finds those four keys, while apn, userId and password are copied
        // only if present.
        if (copyValue(values, detail, "authType", Integer.class)) {
            monitorId = "100";
            copyValue(values, detail, "apn", String.class);
            copyValue(values, detail, "userId", String.class);
            copyValue(values, detail, "password", String.class);
            if (!copyValue(values, detail, "dns1", String.class)) {
                detail.putString("dns1", "");
            }
            if (!copyValue(values, detail, "dns2", String.class)) {
                detail.putString("dns2", "");
            }
            if (!copyValue(values, detail, "proxyHost", String.class)) {
                detail.putString("proxyHost", "");
            }
            if (!copyValue(values, detail, "proxyPort", String.class)) {
                detail.putString("proxyPort", "");
            }
        }

        copyValue(values, detail, "reqSeqNo", Integer.class);
        copyValue(values, detail, "reqTime", Long.class);
        copyValue(values, detail, "belongTo", Integer.class);
        copyValue(values, detail, "managerTime", Long.class);
        copyValue(values, detail, "callerPackage", String.class);

        // Identity is read without clearing it, so these are the calling app's uid, pid and
        // package rather than this process's.
        detail.putInt("UID", Binder.getCallingUid());
        detail.putInt("PID", Binder.getCallingPid());
        detail.putString("PACKAGE", ProviderTable.getCallingPackage(this));

        // Only insert passes a builder; monitorTid is "100" when authType was present and ""
        // otherwise.
        if (internalUri != null) {
            if (monitorId == null) {
                monitorId = "";
            }
            internalUri.appendQueryParameter("monitorTid", monitorId);
        }

        return detail;
    }

    /**
     * Starts MobileDataService by explicit class in this app's package, with event set to mode and
     * the bundle as "detail". "brief" is added only for a non-null ticket, which no caller here
     * passes. Any Throwable from startService is returned rather than thrown, and null means the
     * start call succeeded.
     */
    private Throwable sendRequest(int mode, String ticket, Parcelable detail) {
        Throwable failure = null;
        Context context = getContext();
        Intent request = new Intent();
        request.setAction("com.htc.mobiledata.intent.REQUEST");
        request.setPackage(context.getPackageName());
        request.setClass(context, MobileDataService.class);
        request.putExtra("event", mode);
        if (ticket != null) {
            request.putExtra("brief", ticket);
        }
        if (detail != null) {
            request.putExtra("detail", detail);
        }
        try {
            context.startService(request);
        } catch (Throwable thr) {
            failure = thr;
        }
        return failure;
    }

    /**
     * Compile-time flag gating the detailed timing logs.
     */
    private static final boolean isDebug() {
        return DEBUG;
    }

    /**
     * Run-time switch from DebugConfig, checked only in onCreate.
     */
    private static final boolean isLoggableBuild() {
        return DebugConfig.debugEnabled;
    }
}
