/*
 * Intercepts content-provider operations that arrive through invoke and, for each call, either
 * answers it here, passes it to super.invoke, or re-issues it against another provider authority.
 * For query, insert, update and stream access, invoke builds a CallRequest, finds the effective
 * caller uid with getQueryUid, and asks checkAccess for a UriHolder. A non-null holder uri sends
 * the call through the static helpers ending in Internal, which run a ProviderSession on the
 * remapped uri under this process's own Binder identity; a null one hands the call to the
 * overridable hook methods, which return false or null in this class. INIT runs its registration
 * check once, guarded by the initialized field.
 */
package com.htc.apputil2.cmd;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.htc.apputil2.ArrayMap;
import com.htc.apputil2.FeatureFlags;
import com.htc.apputil2.DbTable;
import com.htc.apputil2.Operation;
import com.htc.apputil2.OperationHandler;
import com.htc.apputil2.ProviderComponent;
import com.htc.apputil2.ProviderHost;
import com.htc.apputil2.ProviderSession;
import com.htc.apputil2.ReflectionUtil;

import java.io.PrintWriter;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class PermissionProvider extends ProviderComponent {
    /**
     * Set by the first INIT so that its body runs once per instance. It also makes the nested
     * invoke in the INIT conflict path skip that body and go straight to forwarding.
     */
    private boolean initialized;

    /**
     * Package or authority that calls are redirected to. null, or a value equal to host.tag, keeps
     * calls on this provider; any other value makes checkAccess build a remapped uri whose
     * authority is this string.
     */
    public String getExpectedPackage() {
        return null;
    }

    /**
     * Gate for calls whose Binder uid differs from the uid checkAccess was given. With this
     * class's value of false, such a call makes checkAccess throw SecurityException.
     */
    @SuppressWarnings("unused")
    public boolean isAllowed(CallRequest request) {
        return false;
    }

    /**
     * Ids handed to ProviderSession.setBackoffs on redirected calls. Query and stream access pass
     * true and use the ids as the first setBackoffs argument; insert and update pass false and use
     * them as the second. Exceptions thrown here are swallowed by invoke.
     */
    public long[] getCallerIds(boolean exludeTraceId) {
        return null;
    }

    /**
     * Called for PROVIDER_RESET and PROVIDER_VERSION_CHANGE. Returning true stops forwarding to
     * the superclass, and request.result becomes the value invoke returns.
     */
    @SuppressWarnings("unused")
    public boolean resetWithIds(CallRequest request, Integer oldVersion, Integer newVersion) {
        return false;
    }

    /**
     * Called for PROVIDER_MIMETYPE without any checkAccess step. true makes invoke return
     * request.result; false forwards the call to the superclass.
     */
    @SuppressWarnings("unused")
    public boolean allowGetType(CallRequest request) {
        return false;
    }

    /**
     * Called for a query that checkAccess did not redirect. invoke ignores the return value, never
     * forwards the query, and returns whatever this left in request.result.
     */
    @SuppressWarnings("unused")
    public boolean queryAllowed(CallRequest request, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return false;
    }

    /**
     * Handles a single-row insert when there is no redirect, and each row of the one-by-one
     * fallback when bulkInsertAllowed returns false. Only in that fallback does the return value
     * matter: false stops the loop.
     */
    @SuppressWarnings("unused")
    public boolean insertAllowed(CallRequest request, ContentValues values) {
        return false;
    }

    /**
     * Returning false on a non-empty array makes invoke retry the rows one at a time through
     * insertAllowed.
     */
    @SuppressWarnings("unused")
    public boolean bulkInsertAllowed(CallRequest request, ContentValues[] values) {
        return false;
    }

    /**
     * Called for an update or delete that was not redirected. The return value is ignored;
     * request.result is returned and the call is never forwarded.
     */
    @SuppressWarnings("unused")
    public boolean updateAllowed(CallRequest request, ContentValues values, String selection, String[] selectionArgs) {
        return false;
    }

    /**
     * Called for PROVIDER_STREAM_MIMETYPE without checkAccess. true returns request.result; false
     * forwards to the superclass.
     */
    @SuppressWarnings("unused")
    public boolean streamTypeAllowed(CallRequest request, String mimeTypeFilter) {
        return false;
    }

    /**
     * Called for stream access that was not redirected. The return value is ignored, and
     * request.result, possibly null, is what invoke returns.
     */
    @SuppressWarnings("unused")
    public boolean streamAccessAllowed(CallRequest request, String mode, Bundle opts) {
        return false;
    }

    /**
     * true stops PROVIDER_DUMP from reaching the superclass dump; false lets the superclass write
     * its own output as well.
     */
    @SuppressWarnings("unused")
    public boolean dumpAllowed(PrintWriter writer) {
        return false;
    }

    /**
     * true only when the uid is this process's own uid.
     */
    public static boolean isOwnUid(int uid) {
        return uid == Process.myUid();
    }

    /**
     * Matches the platform phone process uid.
     */
    public static boolean isRadioUid(int uid) {
        return uid == Process.PHONE_UID;
    }

    /**
     * Accepts the phone uid or the system uid and nothing else.
     */
    public static boolean isPhoneOrSystemUid(int uid) {
        return isRadioUid(uid) || (uid == Process.SYSTEM_UID);
    }

    /**
     * Compares the signing certificates of the phone uid and the current Binder caller. Only an
     * exact SIGNATURE_MATCH counts, and the result is false when no PackageManager is available.
     */
    public static boolean isRadioSigned(Context context) {
        boolean result = false;
        PackageManager manager = context.getPackageManager();
        if (manager != null) {
            if (PackageManager.SIGNATURE_MATCH == manager.checkSignatures(Process.PHONE_UID, Binder.getCallingUid())) {
                result = true;
            }
        }
        return result;
    }

    /**
     * checkCallingPermission reports denied when the current thread is not handling an incoming
     * IPC call, so this returns false outside a Binder transaction.
     */
    public static boolean hasPermission(Context context, String permission) {
        return PackageManager.PERMISSION_GRANTED == context.checkCallingPermission(permission);
    }

    /**
     * Returns null for a null map or a missing key, and turns any exception raised while
     * converting the value into null as well.
     */
    public static Integer getIntegerValue(ContentValues values, String key) {
        Integer value = null;
        if (values != null) {
            try {
                value = values.getAsInteger(key);
            } catch (Throwable thr) {
            }
        }
        return value;
    }

    /**
     * Reads the extra only when hasExtra confirms the key, so an absent key gives null rather than
     * the 0 default. Any exception while reading also gives null.
     */
    public static Integer getIntegerExtra(Intent intent, String key) {
        Integer value = null;
        if ((intent != null) && intent.hasExtra(key)) {
            try {
                value = intent.getIntExtra(key, 0);
            } catch (Throwable thr) {
            }
        }
        return value;
    }

    /**
     * Same null-on-missing, null-on-failure contract as getIntegerValue, for long values.
     */
    public static Long getLongValue(ContentValues values, String key) {
        Long value = null;
        if (values != null) {
            try {
                value = values.getAsLong(key);
            } catch (Throwable thr) {
            }
        }
        return value;
    }

    /**
     * Same null-on-missing, null-on-failure contract, reading the value as a String.
     */
    public static String getStringValue(ContentValues values, String key) {
        String value = null;
        if (values != null) {
            try {
                value = values.getAsString(key);
            } catch (Throwable thr) {
            }
        }
        return value;
    }

    /**
     * The return value reports whether the key was present and the type is one of the five handled
     * classes. It can be true even when nothing was written: a Long, Integer or Boolean that
     * converts to null is skipped, while null String and byte[] values are still put.
     */
    public static boolean copyValue(ContentValues values, Bundle dst, String key, Class<?> type) {
        boolean copied = false;

        if ((values != null) && (dst != null)) {
            if ((key != null) && (type != null)) {
                copied = values.containsKey(key);
                if (copied) {
                    if (type == String.class) {
                        String v = values.getAsString(key);
                        dst.putString(key, v);
                    } else if (type == Long.class) {
                        Long v = values.getAsLong(key);
                        if (v != null) dst.putLong(key, v);
                    } else if (type == Integer.class) {
                        Integer v = values.getAsInteger(key);
                        if (v != null) dst.putInt(key, v);
                    } else if (type == Boolean.class) {
                        Boolean v = values.getAsBoolean(key);
                        if (v != null) dst.putBoolean(key, v);
                    } else if (type == byte[].class) {
                        byte[] v = values.getAsByteArray(key);
                        dst.putByteArray(key, v);
                    } else {
                        copied = false;
                    }
                }
            }
        }

        return copied;
    }

    /**
     * Returns a compact copy with null entries removed, or null when the input is null, empty or
     * all nulls. The first pass counts survivors so the copy is allocated at exact size; for
     * example {a, null, b} gives size 2 and the copy {a, b}.
     */
    public static Parcelable[] removeNulls(Parcelable[] parcels) {
        Parcelable copy[] = null;

        if ((parcels != null) && (parcels.length > 0)) {
            int size = 0;

            for (Parcelable bundle : parcels) if (bundle != null) size += 1;
            if (size > 0) {
                copy = new Parcelable[size];

                int offset = 0;
                for (Parcelable bundle : parcels) {
                    if (bundle != null) {
                        copy[offset++] = bundle;
                    }
                }
            }
        }

        return copy;
    }

    /**
     * Treats two nulls as equal and a single null as unequal, and otherwise compares longValue().
     * Because longValue truncates, Integer 5 equals Long 5, and a Double 5.9 also equals 5.
     */
    public static boolean sameLongValue(Number lft, Number rgt) {
        boolean same = true;
        if (lft != null) {
            if (rgt != null) {
                same = (lft.longValue() == rgt.longValue());
            } else {
                same = false;
            }
        } else {
            if (rgt != null) {
                same = false;
            }
        }
        return same;
    }

    /**
     * Appends the calling pid and uid separated by a slash to the builder, creating one when smsg
     * is null, and returns the whole builder's text. For pid 1234 and uid 10057 on an empty
     * builder the result is "1234/10057".
     */
    public static String appendCaller(StringBuilder smsg, Context context) {
        if (smsg == null) smsg = new StringBuilder();
        // append pid/uid
        smsg.append(Binder.getCallingPid());
        smsg.append('/');
        smsg.append(Binder.getCallingUid());
        // append session id
        Long sessionId = null;
        if ((sessionId != null) && (sessionId != 0)) {
            smsg.append('/');
            smsg.append(sessionId);
        }
        return smsg.toString();
    }

    /**
     * Asks the handler for its PROVIDER_PATHS segment list and joins it into a path with
     * Uri.Builder, which encodes each segment. A list of "a" and "b" gives "/a/b"; a null handler,
     * a null list or an empty list gives null.
     */
    public static String buildProviderPath(OperationHandler host) {
        String path = null;
        if (host != null) {
            @SuppressWarnings("unchecked")
            LinkedList<String> list = (LinkedList<String>) host.invoke(Operation.PROVIDER_PATHS);
            if ((list != null) && (list.size() > 0)) {
                Uri.Builder builder = new Uri.Builder();
                for (String seg : list) {
                    builder.appendPath(seg);
                }
                path = builder.build().getPath();
            }
        }
        return path;
    }

    /**
     * Each call creates a new DelegatingProvider bound to the current host.
     */
    public ProviderSession createSession() {
        return new DelegatingProvider(getHost());
    }

    /**
     * Resolves the "status" path through the host, expects a StatusDbRequest, and wraps its table
     * in a DelegatingRequest for the given session. Any failure, including a ClassCastException
     * from the cast, is rethrown unchanged through sneakyThrow.
     */
    public DelegatingRequest createStatus(ProviderSession helper) {
        DelegatingRequest caller = null;
        try {
            Uri.Builder builder = new Uri.Builder();
            builder.appendPath("status");

            ProviderHost host = getHost();
            StatusDbRequest request = (StatusDbRequest) host.resolveRequest(builder.build());
            DbTable table = request.getTable();

            caller = new DelegatingRequest(helper, table);
        } catch (Throwable thr) {
            throw sneakyThrow(thr);
        }
        return caller;
    }
    /**
     * Tables are set only for a non-empty name, so an empty name leaves the builder without a
     * table. On API level 14 and above, setStrict(true) is looked up and invoked reflectively. If
     * that fails, the builder is still returned without strict mode, and the error is logged only
     * when isLogEnabled is true.
     */
    public static SQLiteQueryBuilder buildStrictQuery(String tableName, String tag) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

        if (!TextUtils.isEmpty(tableName)) {
            builder.setTables(tableName);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ReflectionUtil compiler = new ReflectionUtil(null, null);
            Object exec = null;

            exec = compiler.getExecutable("android.database.sqlite.SQLiteQueryBuilder", "setStrict", new Class<?>[] {
                    Boolean.TYPE
            });
            if (exec != null) {
                try {
                    ReflectionUtil.invokeExecutable(exec, builder, true);
                } catch (Throwable thr) {
                    if (isLogEnabled()) {
                        Log.d(tag, "strict query for " + tableName, ReflectionUtil.unwrapThrowable(thr));
                    }
                }
            }
        }

        return builder;
    }
    public static Uri copyUriParts(Uri uri, boolean scheme, boolean authority, boolean path) {
        Uri copy = null;
        if (uri != null) {
            Uri.Builder builder = new Uri.Builder();
            if (scheme) builder.scheme(uri.getScheme());
            if (authority) builder.authority(uri.getAuthority());
            if (path) builder.encodedPath(uri.getEncodedPath());
            copy = builder.build();
        }
        return copy;
    }
    public static Uri buildUidUri(Uri uri, String callerPackage, Integer callerUid) {
        Uri remapped = null;

        if ((uri != null) || !TextUtils.isEmpty(callerPackage)) {
            Uri.Builder builder = new Uri.Builder();
            builder.scheme((uri != null) ? uri.getScheme() : ContentResolver.SCHEME_CONTENT);
            builder.authority(TextUtils.isEmpty(callerPackage) ? uri.getAuthority() : callerPackage);
            // The new uid goes first, and the loop below skips every existing "uid" value, so the
            // result never carries two uid parameters.
            if (callerUid != null) builder.appendQueryParameter("uid", callerUid.toString());
            if (uri != null) {
                Set<String> queries = uri.getQueryParameterNames();
                if (queries != null) {
                    for (String name : queries) {
                        if (!TextUtils.equals(name, "uid")) {
                            List<String> values = uri.getQueryParameters(name);
                            if (values != null) {
                                for (String value : values) {
                                    builder.appendQueryParameter(name, value);
                                }
                            }
                        }
                    }
                }
                // Fragment, scheme-specific part and path are copied from the original after the
                // query parameters; the path is set last.
                builder.encodedFragment(uri.getEncodedFragment());
                builder.encodedOpaquePart(uri.getEncodedSchemeSpecificPart());
                builder.encodedPath(uri.getEncodedPath());
            }
            remapped = builder.build();
        }
        return remapped;
    }
    /**
     * Re-issues a query through a ProviderSession on the remapped uri. The Binder identity is
     * cleared around the call so it runs as this process rather than as the original caller.
     * Because every throwable is caught, restoreCallingIdentity always runs even without a finally
     * block. A stored error is rethrown only when no cursor was produced, so a cursor wins over an
     * error from close or setup.
     */
    public static Cursor queryInternal(Context context, Uri uri, String[] projection, String packageName, Integer callerUid, String selection, String[] selectionArgs, String sortOrder, long[] callerIds, String tag) {
        Cursor result = null;
        Throwable thr = null;
        
        ProviderSession delegate = null;
        try {
            // A failure here, including IllegalArgumentException for a null context, leaves
            // delegate null. The saved throwable is then rethrown below because result stays null.
            delegate = newHelper(context, uri, packageName, callerUid, tag);
            // Read paths pass the caller ids as the first setBackoffs argument; the write helpers
            // below pass them as the second.
            delegate.setBackoffs(callerIds, null);
        } catch (Throwable inner) {
            thr = inner;
        }
        if (delegate != null) {
            long token = 0;
            token = Binder.clearCallingIdentity();
            try {
                result = delegate.query3(null, projection, selection, selectionArgs, sortOrder);
            } catch (Throwable inner) {
                thr = inner;
            }
            Binder.restoreCallingIdentity(token);
            try {
                // A failure while closing is ignored and never replaces the result or the saved
                // error.
                delegate.close();
            } catch (Throwable inner) {
            }
        }
        
        if (result == null) {
            if (thr != null) throw sneakyThrow(thr);
        }
        return result;
    }
    /**
     * Same setup, identity clearing, close and rethrow sequence as queryInternal, for a single
     * insert. The caller ids go in the second setBackoffs slot, and a null Uri together with a
     * saved error rethrows the error.
     */
    public static Uri insertInternal(Context context, Uri uri, String packageName, Integer callerUid, ContentValues values, long[] callerIds, String tag) {
        Uri result = null;
        Throwable thr = null;

        ProviderSession delegate = null;
        try {
            delegate = newHelper(context, uri, packageName, callerUid, tag);
            delegate.setBackoffs(null, callerIds);
        } catch (Throwable inner) {
            thr = inner;
        }
        if (delegate != null) {
            long token = 0;
            token = Binder.clearCallingIdentity();
            try {
                result = delegate.insert3(null, values);
            } catch (Throwable inner) {
                thr = inner;
            }
            Binder.restoreCallingIdentity(token);
            try {
                delegate.close();
            } catch (Throwable inner) {
            }
        }

        if (result == null) {
            if (thr != null) throw sneakyThrow(thr);
        }
        return result;
    }
    /**
     * Bulk variant of insertInternal. An error is rethrown only when the count is 0 or less, so a
     * partial positive count is returned even if an exception was recorded. An empty array with no
     * error simply returns 0.
     */
    public static int bulkInsertInternal(Context context, Uri uri, String packageName, Integer callerUid, ContentValues[] values, long[] callerIds, String tag) {
        int result = 0;
        Throwable thr = null;

        ProviderSession delegate = null;
        try {
            delegate = newHelper(context, uri, packageName, callerUid, tag);
            delegate.setBackoffs(null, callerIds);
        } catch (Throwable inner) {
            thr = inner;
        }
        if (delegate != null) {
            long token = 0;
            token = Binder.clearCallingIdentity();
            try {
                result = delegate.bulkInsert3(null, values);
            } catch (Throwable inner) {
                thr = inner;
            }
            Binder.restoreCallingIdentity(token);
            try {
                delegate.close();
            } catch (Throwable inner) {
            }
        }

        if (result <= 0) {
            if (thr != null) throw sneakyThrow(thr);
        }
        return result;
    }
    /**
     * Same pattern for update. A positive row count suppresses any saved error, while 0 rows
     * without an error returns 0 rather than throwing.
     */
    public static int updateInternal(Context context, Uri uri, String packageName, Integer callerUid, String selection, String[] selectionArgs, ContentValues values, long[] callerIds, String tag) {
        int result = 0;
        Throwable thr = null;
        
        ProviderSession delegate = null;
        try {
            delegate = newHelper(context, uri, packageName, callerUid, tag);
            delegate.setBackoffs(null, callerIds);
        } catch (Throwable inner) {
            thr = inner;
        }
        if (delegate != null) {
            long token = 0;
            token = Binder.clearCallingIdentity();
            try {
                result = delegate.update4(null, values, selection, selectionArgs);
            } catch (Throwable inner) {
                thr = inner;
            }
            Binder.restoreCallingIdentity(token);
            try {
                delegate.close();
            } catch (Throwable inner) {
            }
        }

        if (result <= 0) {
            if (thr != null) throw sneakyThrow(thr);
        }
        return result;
    }
    /**
     * Delete counterpart of updateInternal, with the same rule that only a count of 0 or less lets
     * a saved error escape.
     */
    public static int deleteInternal(Context context, Uri uri, String packageName, Integer callerUid, String selection, String[] selectionArgs, long[] callerIds, String tag) {
        int result = 0;
        Throwable thr = null;
        
        ProviderSession delegate = null;
        try {
            delegate = newHelper(context, uri, packageName, callerUid, tag);
            delegate.setBackoffs(null, callerIds);
        } catch (Throwable inner) {
            thr = inner;
        }
        if (delegate != null) {
            long token = 0;
            token = Binder.clearCallingIdentity();
            try {
                result = delegate.delete3(null, selection, selectionArgs);
            } catch (Throwable inner) {
                thr = inner;
            }
            Binder.restoreCallingIdentity(token);
            try {
                delegate.close();
            } catch (Throwable inner) {
            }
        }

        if (result <= 0) {
            if (thr != null) throw sneakyThrow(thr);
        }
        return result;
    }
    /**
     * Opens a stream on the remapped uri with the Binder identity cleared. Like queryInternal, it
     * uses the first setBackoffs slot and rethrows a saved error only when no descriptor came
     * back.
     */
    public static AssetFileDescriptor openFileInternal(Context context, Uri uri, String packageName, Integer callerUid, String mode, Bundle opts, long[] callerIds, String tag) {
        AssetFileDescriptor result = null;
        Throwable thr = null;
        
        ProviderSession delegate = null;
        try {
            delegate = newHelper(context, uri, packageName, callerUid, tag);
            delegate.setBackoffs(callerIds, null);
        } catch (Throwable inner) {
            thr = inner;
        }
        if (delegate != null) {
            long token = 0;
            token = Binder.clearCallingIdentity();
            try {
                result = delegate.openStream(null, mode, opts);
            } catch (Throwable inner) {
                thr = inner;
            }
            Binder.restoreCallingIdentity(token);
            try {
                delegate.close();
            } catch (Throwable inner) {
            }
        }

        if (result == null) {
            if (thr != null) throw sneakyThrow(thr);
        }
        return result;
    }

    /**
     * Writes one header line, adding parts only for non-null values. For name "db" and base 255
     * the line starts " ----[db]---- base=0xff", followed by " date=" and Date.toString when now
     * is given.
     */
    public static void dumpHeader(PrintWriter writer, String name, Long base, Date now) {
        StringBuilder sheader = new StringBuilder();
        
        sheader.append(" ----[");
        sheader.append(name);
        sheader.append("]----");
        
        if (base != null) {
            sheader.append(" base=0x");
            sheader.append(Long.toHexString(base.longValue()));
        }
        if (now != null) {
            sheader.append(" date=");
            sheader.append(now.toString());
        }
        
        writer.println(sheader.toString());
    }

    /**
     * Reports the global FeatureFlags switch. Callers combine it with isLogEnabled to decide
     * devMode and whether failures are logged.
     */
    public static boolean isDebug() {
        return FeatureFlags.ENABLED;
    }

    /**
     * Always false here, so every branch guarded only by this method stays off.
     */
    public final static boolean isLogEnabled() {
        return false;
    }

    /**
     * Normally the Binder caller's uid. When the call comes from this very process, a numeric
     * "uid" query parameter overrides it: with own uid 10050 and ...?uid=10123 the result is
     * 10123. A missing or non-numeric parameter, or a null uri, makes the parse throw, which is
     * swallowed and leaves 10050.
     */
    private int getQueryUid(Uri uri) {
        int queryUid = Binder.getCallingUid();
        if (queryUid == Process.myUid()) {
            String queryUidStr = null;
            try {
                queryUidStr = uri.getQueryParameter("uid");
                queryUid = Integer.parseInt(queryUidStr);
            } catch (Throwable thr) {
            }
        }
        return queryUid;
    }

    /**
     * Decides whether a call stays on this provider or is redirected, and fills a UriHolder. Its
     * uri, when set, is the redirect target; notifyUri asks insert and update to send a change
     * notification; shouldNotify is set on the paths that do not redirect. request.count must
     * already hold the uid from getQueryUid, and request.devMode is set here for later trace
     * logging.
     */
    private UriHolder checkAccess(CallRequest request, int preCallerUid) {
        UriHolder access = new UriHolder();

        int callerUid = Binder.getCallingUid();
        // First branch: a foreign Binder caller, because query-type calls pass this process's uid
        // as preCallerUid. Such a caller must pass isAllowed and is then redirected only when
        // getExpectedPackage names a package other than host.tag.
        if (callerUid != preCallerUid) {
            ProviderHost host = getHost();
            
            // is the caller allowed
            if (isAllowed(request)) {
                String callerPackage = null;
                try {
                    callerPackage = getExpectedPackage();
                } catch (Throwable thr) {
                }

                request.devMode = isDebug() || isLogEnabled();

                if (callerPackage == null) {
                    access.shouldNotify = true;
                } else if (TextUtils.equals(callerPackage, host.tag)) {
                    access.shouldNotify = true;
                } else {
                    // The redirect carries request.count as the uid query parameter and turns dev
                    // tracing off for that call.
                    access.uri = buildUidUri(request.uri, callerPackage, request.count);
                    request.devMode = false;
                }

                access.notifyUri = request.uri;
            } else {
                // The message names the caller as pid/uid, using appendCaller.
                throw new SecurityException(appendCaller(null, getContext()) + " not allow to access " + getComponentTag());
            }
        } else if (request.count != preCallerUid) {
            access.shouldNotify = true;
            request.devMode = isLogEnabled();
        } else {
            String callerPackage = null;
            ProviderHost host = getHost();
            try {
                callerPackage = getExpectedPackage();
            } catch (Throwable thr) {
            }

            if ((callerPackage != null) && !TextUtils.equals(callerPackage, host.tag)) {
                access.uri = buildUidUri(request.uri, callerPackage, request.count);
                request.devMode = false;
                access.notifyUri = request.uri;
            } else if (callerPackage == null) {
                access.shouldNotify = true;
                request.devMode = isDebug() || isLogEnabled();
                access.notifyUri = request.uri;
            } else if (host.exported != null) {
                if (host.exported.booleanValue()) {
                    access.shouldNotify = true;
                    request.devMode = isDebug() || isLogEnabled();
                    access.notifyUri = request.uri;
                } else {
                    access.shouldNotify = true;
                    request.devMode = isLogEnabled();
                }
            } else {
                access.shouldNotify = true;
                request.devMode = isDebug() || isLogEnabled();
                access.notifyUri = request.uri;
            }
        }

        return access;
    }

    /**
     * Throws IllegalArgumentException naming the tag when context is null. Otherwise it builds the
     * session on the uid-remapped uri, and the *Internal methods close that session when they
     * finish.
     */
    private static ProviderSession newHelper(Context context, Uri uri, String packageName, Integer callerUid, String tag) {
        if (context == null) throw new IllegalArgumentException("no context: " + tag);

        Uri mappped = buildUidUri(uri, packageName, callerUid);
        return new ProviderSession(context, mappped, Boolean.FALSE);
    }

    @Override
    @SuppressWarnings({
            "rawtypes", "unchecked"
    })
    public Object invoke(Operation op, Object... args) {
        Object result = null;
        boolean forwardCall = true;

        // Each case reads its arguments by position with getArg. Failures on optional slots are
        // swallowed and leave null; only the insert values slot and the dump writer can throw out
        // of invoke. A case clears forwardCall when it has produced the answer itself.
        switch (op) {
            case INIT: {
                // Only the first INIT checks for another component registered under the same
                // provider path in the callers map given as argument 1.
                if (!initialized) {
                    initialized = true;

                    ProviderHost host = null;
                    try {
                        host = getArg(0, ProviderHost.class, args);
                    } catch (Throwable thr) {
                    }

                    ArrayMap callers = null;
                    Throwable thr = null;
                    try {
                        callers = getArg(1, ArrayMap.class, args);
                    } catch (Throwable inner) {
                        if (thr == null) thr = inner;
                    }
                    if (callers != null) {
                        String key = buildProviderPath(this);
                        OperationHandler duplicated = (OperationHandler) callers.get(key);
                        if (duplicated != null) {
                            boolean confirmed = false;
                            
                            // An entry of the exact same class is taken over by storing null under
                            // the key. Another PermissionProvider is taken over only when host.tag
                            // is non-null and equals this provider's expected package, and the
                            // other provider's package is null or differs from host.tag.
                            if ((duplicated.getClass() == this.getClass())) {
                                confirmed = true;
                                callers.put(key, null);
                            } else if (PermissionProvider.class.isInstance(duplicated)) {
                                String callerPackage = ((PermissionProvider)duplicated).getExpectedPackage();
                                if (host.tag != null) {
                                    if (callerPackage != null) {
                                        if (!TextUtils.equals(host.tag, callerPackage)) {
                                            if ((host.tag == null) || TextUtils.equals(host.tag, getExpectedPackage())) {
                                                confirmed = true;
                                            }
                                        }
                                    } else {
                                        if (TextUtils.equals(host.tag, getExpectedPackage())) {
                                            confirmed = true;
                                        }
                                    }
                                    if (confirmed) {
                                        callers.put(key, null);
                                        if (isDebug() || isLogEnabled()) {
                                            Log.i(getComponentTag(), getComponentTag() + " replace " + duplicated.getComponentTag());
                                        }
                                    }
                                }
                            }

                            // The nested invoke finds initialized already true, so it skips this
                            // block and forwards INIT to the superclass. Clearing forwardCall
                            // keeps this outer call from forwarding INIT a second time, so the
                            // superclass sees it once either way.
                            if (!confirmed) {
                                if (isLogEnabled()) {
                                    Log.i(getComponentTag(), getComponentTag() + ":" + this.getClass().getSimpleName() + " conflict with " + duplicated.getComponentTag() + ":" + duplicated.getClass().getSimpleName(), null);
                                }
                                invoke(op, args);
                                forwardCall = false;
                            }
                        }
                    } else {
                        // A missing callers map is not an error; INIT still forwards normally.
                        if (isLogEnabled()) {
                            Log.i(getComponentTag(), "component ." + this.getClass().getSimpleName() + " did not added into monitor list", thr);
                        }
                    }
                }
            }
                break;
            case PROVIDER_RESET: {
                Integer oldVersion = null;
                try {
                    oldVersion = getArg(1, Integer.class, args);
                } catch (Throwable thr) {
                }

                Long rowId = null;
                try {
                    rowId = getArg(2, Long.class, args);
                } catch (Throwable thr) {
                }

                CallRequest request = new CallRequest(getHost(), null);
                request.operation = op;
                request.rowId = rowId;
                request.devMode |= isDebug() || isLogEnabled();

                boolean handled = false;
                if (oldVersion != null) {
                    // The bitwise OR makes both calls run, trying the old version first as the old
                    // id and then as the new id. The call counts as handled if either one claims
                    // it.
                    handled = resetWithIds(request, oldVersion, null) | resetWithIds(request, null, oldVersion);
                } else {
                    handled = resetWithIds(request, null, null);
                }

                forwardCall = !handled;
                result = request.result;
            }
                break;
            case PROVIDER_VERSION_CHANGE: {
                Integer oldVersion = null;
                try {
                    oldVersion = getArg(0, Integer.class, args);
                } catch (Throwable thr) {
                }

                Integer newVersion = null;
                try {
                    newVersion = getArg(1, Integer.class, args);
                } catch (Throwable thr) {
                }

                Long rowId = null;
                try {
                    rowId = getArg(2, Long.class, args);
                } catch (Throwable thr) {
                }

                CallRequest request = new CallRequest(getHost(), null);
                request.operation = op;
                request.rowId = rowId;
                request.devMode |= isDebug() || isLogEnabled();

                boolean handled = false;
                // The version pair is passed straight through, and nulls from failed reads are
                // passed as well.
                handled = resetWithIds(request, oldVersion, newVersion);

                forwardCall = !handled;
                result = request.result;
            }
                break;
            case PROVIDER_MIMETYPE: {
                Uri uri = null;
                try {
                    uri = getArg(0, Uri.class, args);
                } catch (Throwable thr) {
                }

                Long rowId = null;
                try {
                    rowId = getArg(1, Long.class, args);
                } catch (Throwable thr) {
                }

                StringBuilder smsg = null;
                try {
                    smsg = getArg(2, StringBuilder.class, args);
                } catch (Throwable thr) {
                }

                // No checkAccess runs for mime types, so request.count is the only caller
                // information the hook sees.
                int callerUid = getQueryUid(uri);

                CallRequest request = new CallRequest(getHost(), smsg);
                request.operation = op;
                request.uri = uri;
                request.rowId = rowId;
                request.count = callerUid;

                boolean handled = false;
                handled = allowGetType(request);

                if (handled) {
                    forwardCall = false;

                    result = request.result;
                    // A recorded error is logged only in debug builds. Otherwise a non-empty trace
                    // is written when devMode is on.
                    if ((request.error != null) && (isDebug() || isLogEnabled())) {
                        Log.w(getComponentTag(), "failure when accessing " + uri, request.error);
                    } else if (request.devMode && request.trace != null) {
                        if (request.trace.length() > 0) {
                            Log.d(getComponentTag(), request.trace.toString());
                        }
                    }
                }
            }
                break;
            case PROVIDER_QUERY: {
                Uri uri = null;
                try {
                    uri = getArg(0, Uri.class, args);
                } catch (Throwable thr) {
                }

                String[] projection = null;
                try {
                    projection = getArg(1, String[].class, args);
                } catch (Throwable thr) {
                }

                String selection = null;
                try {
                    selection = getArg(2, String.class, args);
                } catch (Throwable thr) {
                }

                String[] selectionArgs = null;
                try {
                    selectionArgs = getArg(3, String[].class, args);
                } catch (Throwable thr) {
                }

                String sortOrder = null;
                try {
                    sortOrder = getArg(4, String.class, args);
                } catch (Throwable thr) {
                }

                Long rowId = null;
                try {
                    rowId = getArg(5, Long.class, args);
                } catch (Throwable thr) {
                }

                StringBuilder smsg = null;
                try {
                    smsg = getArg(6, StringBuilder.class, args);
                } catch (Throwable thr) {
                }

                // Query arguments sit at positions 0 to 6: uri, projection, selection,
                // selectionArgs, sortOrder, rowId and a message builder.
                int callerUid = getQueryUid(uri);

                CallRequest request = new CallRequest(getHost(), smsg);
                request.operation = op;
                request.uri = uri;
                request.rowId = rowId;
                request.count = callerUid;

                // May throw SecurityException for a foreign caller before any query runs.
                UriHolder access = checkAccess(request, Process.myUid());
                if (access.uri != null) {
                    long[] callerIds = null;
                    try {
                        callerIds = getCallerIds(true);
                    } catch (Throwable thr) {
                    }

                    forwardCall = false;
                    // packageName is null because access.uri already carries the target authority.
                    // buildUidUri inside newHelper then only re-places the uid parameter.
                    result = queryInternal(getContext(), access.uri, projection, null, request.count, selection, selectionArgs, sortOrder, callerIds, getComponentTag());
                    // For a caller other than this process, the message builder records " from "
                    // and the caller's pid/uid after the query has run.
                    if ((callerUid != Process.myUid()) && (smsg != null)) {
                        appendCaller(smsg.append(" from "), getContext());
                    }
                } else {
                    // The hook's boolean is not used. Local queries never reach super.invoke, so
                    // request.result is the whole answer.
                    queryAllowed(request, projection, selection, selectionArgs, sortOrder);
                    forwardCall = false;
                    result = request.result;
                }

                if ((request.error != null) && (isDebug() || isLogEnabled())) {
                    Log.w(getComponentTag(), "failure when accessing " + uri, request.error);
                } else if (request.devMode && request.trace != null) {
                    if (request.trace.length() > 0) {
                        Log.d(getComponentTag(), request.trace.toString());
                    }
                }
            }
                break;
            case PROVIDER_INSERT: {
                Uri uri = null;
                try {
                    uri = getArg(0, Uri.class, args);
                } catch (Throwable thr) {
                }

                ContentValues values = null;
                ContentValues arrayOfValues[] = null;

                // Slot 1 holds either one ContentValues or an array. An IllegalArgumentException
                // from the single read switches to reading the array, any other failure is
                // rethrown, and so bulkInsert is never null past this block.
                Boolean bulkInsert = null;
                try {
                    values = getArg(1, ContentValues.class, args);
                    bulkInsert = Boolean.FALSE;
                } catch (IllegalArgumentException iae) {
                    arrayOfValues = getArg(1, ContentValues[].class, args);
                    bulkInsert = Boolean.TRUE;
                } catch (Throwable thr) {
                    throw sneakyThrow(thr);
                }

                Long rowId = null;
                try {
                    rowId = getArg(2, Long.class, args);
                } catch (Throwable thr) {
                }

                StringBuilder smsg = null;
                try {
                    smsg = getArg(3, StringBuilder.class, args);
                } catch (Throwable thr) {
                }

                int callerUid = getQueryUid(uri);

                CallRequest request = new CallRequest(getHost(), smsg);
                request.operation = op;
                request.uri = uri;
                request.rowId = rowId;
                request.count = callerUid;

                UriHolder access = checkAccess(request, Process.myUid());
                if (access.uri != null) {
                    long[] callerIds = null;
                    try {
                        callerIds = getCallerIds(false);
                    } catch (Throwable thr) {
                    }

                    forwardCall = false;
                    // A bulk insert returns its row count boxed as Integer, and a single insert
                    // returns the new row's Uri.
                    result = bulkInsert.booleanValue() ? Integer.valueOf(bulkInsertInternal(getContext(), access.uri, null, request.count, arrayOfValues, callerIds, getComponentTag()))
                            : (Object) insertInternal(getContext(), access.uri, null, request.count, values, callerIds, getComponentTag());

                    if ((callerUid != Process.myUid()) && (smsg != null)) {
                        appendCaller(smsg.append(" from "), getContext());
                    }
                } else {
                    if (bulkInsert.booleanValue()) {
                        boolean handled = false;

                        handled = bulkInsertAllowed(request, arrayOfValues);
                        // When the bulk hook declines a non-empty array, rows are inserted one at
                        // a time until one is refused or throws. With three rows where the second
                        // is refused, bulkCount ends at 1 and request.result becomes 1; when the
                        // first row already fails, request.result is left unchanged.
                        if (!handled && (arrayOfValues != null) && (arrayOfValues.length > 0)) {
                            // fall back to inserting the rows one by one
                            handled = true;
                            int bulkCount = 0;
                            while (handled && (bulkCount < arrayOfValues.length)) {
                                try {
                                    values = arrayOfValues[bulkCount];
                                    handled = insertAllowed(request, values);
                                    if (handled) bulkCount += 1;
                                } catch (Throwable thr) {
                                    request.error = thr;
                                    handled = false;
                                }
                            }
                            if (bulkCount > 0) {
                                request.result = bulkCount;
                            }
                        }
                    } else {
                        insertAllowed(request, values);
                    }
                    forwardCall = false;
                    result = request.result;
                }

                // The notification goes to the caller's uri stripped of query and fragment, and is
                // skipped when the request reports it already notified.
                if ((access.notifyUri != null) && !request.notified) {
                    Uri originUri = copyUriParts(uri, true, true, true);
                    ProviderHost host = getHost();
                    host.checkNotifyChange(originUri);
                }

                if ((request.error != null) && (isDebug() || isLogEnabled())) {
                    Log.w(getComponentTag(), "failure when accessing " + uri, request.error);
                } else if (request.devMode && request.trace != null) {
                    if (request.trace.length() > 0) {
                        Log.d(getComponentTag(), request.trace.toString());
                    }
                }
            }
                break;
            case PROVIDER_UPDATE: {
                Uri uri = null;
                try {
                    uri = getArg(0, Uri.class, args);
                } catch (Throwable thr) {
                }

                ContentValues values = null;
                try {
                    values = getArg(1, ContentValues.class, args);
                } catch (Throwable thr) {
                }

                String selection = null;
                try {
                    selection = getArg(2, String.class, args);
                } catch (Throwable thr) {
                }

                String[] selectionArgs = null;
                try {
                    selectionArgs = getArg(3, String[].class, args);
                } catch (Throwable thr) {
                }

                Long rowId = null;
                try {
                    rowId = getArg(4, Long.class, args);
                } catch (Throwable thr) {
                }

                StringBuilder smsg = null;
                try {
                    smsg = getArg(5, StringBuilder.class, args);
                } catch (Throwable thr) {
                }

                // Update arguments sit at positions 0 to 5: uri, values, selection, selectionArgs,
                // rowId and a message builder.
                int callerUid = getQueryUid(uri);

                CallRequest request = new CallRequest(getHost(), smsg);
                request.operation = op;
                request.uri = uri;
                request.rowId = rowId;
                request.count = callerUid;

                UriHolder access = checkAccess(request, Process.myUid());
                if (access.uri != null) {
                    long[] callerIds = null;
                    try {
                        callerIds = getCallerIds(false);
                    } catch (Throwable thr) {
                    }

                    forwardCall = false;
                    // without values the request is a delete
                    if (values != null) {
                        result = Integer.valueOf(updateInternal(getContext(), access.uri, null, request.count, selection, selectionArgs, values, callerIds, getComponentTag()));
                    } else {
                        result = Integer.valueOf(deleteInternal(getContext(), access.uri, null, request.count, selection, selectionArgs, callerIds, getComponentTag()));
                    }
                    if ((callerUid != Process.myUid()) && (smsg != null)) {
                        appendCaller(smsg.append(" from "), getContext());
                    }
                } else {
                    // The return value is ignored here too, and request.result is returned as is.
                    updateAllowed(request, values, selection, selectionArgs);
                    forwardCall = false;
                    result = request.result;
                }

                // Update and delete use the same post-call notification rule as insert.
                if ((access.notifyUri != null) && !request.notified) {
                    Uri originUri = copyUriParts(uri, true, true, true);
                    ProviderHost host = getHost();
                    host.checkNotifyChange(originUri);
                }

                if ((request.error != null) && (isDebug() || isLogEnabled())) {
                    Log.w(getComponentTag(), "failure when accessing " + uri, request.error);
                } else if (request.devMode && request.trace != null) {
                    if (request.trace.length() > 0) {
                        Log.d(getComponentTag(), request.trace.toString());
                    }
                }
            }
                break;
            case PROVIDER_STREAM_MIMETYPE: {
                Uri uri = null;
                try {
                    uri = getArg(0, Uri.class, args);
                } catch (Throwable thr) {
                }

                String mimeTypeFilter = null;
                try {
                    mimeTypeFilter = getArg(1, String.class, args);
                } catch (Throwable thr) {
                }

                Long rowId = null;
                try {
                    rowId = getArg(2, Long.class, args);
                } catch (Throwable thr) {
                }

                StringBuilder smsg = null;
                try {
                    smsg = getArg(3, StringBuilder.class, args);
                } catch (Throwable thr) {
                }

                int callerUid = getQueryUid(uri);

                CallRequest request = new CallRequest(getHost(), smsg);
                request.operation = op;
                request.uri = uri;
                request.rowId = rowId;
                request.count = callerUid;

                boolean handled = false;
                // Like PROVIDER_MIMETYPE, this skips checkAccess and forwards to the superclass
                // when the hook declines.
                handled = streamTypeAllowed(request, mimeTypeFilter);
                if (handled) {
                    forwardCall = false;
                    result = request.result;
                    if ((request.error != null) && (isDebug() || isLogEnabled())) {
                        Log.w(getComponentTag(), "failure when accessing " + uri, request.error);
                    } else if (request.devMode && request.trace != null) {
                        if (request.trace.length() > 0) {
                            Log.d(getComponentTag(), request.trace.toString());
                        }
                    }
                }
            }
                break;
            case PROVIDER_STREAM_ACCESS: {
                Uri uri = null;
                try {
                    uri = getArg(0, Uri.class, args);
                } catch (Throwable thr) {
                }

                String mode = null;
                try {
                    mode = getArg(1, String.class, args);
                } catch (Throwable thr) {
                }

                Bundle opts = null;
                try {
                    opts = getArg(2, Bundle.class, args);
                } catch (Throwable thr) {
                }

                Long rowId = null;
                try {
                    rowId = getArg(3, Long.class, args);
                } catch (Throwable thr) {
                }

                StringBuilder smsg = null;
                try {
                    smsg = getArg(4, StringBuilder.class, args);
                } catch (Throwable thr) {
                }

                int callerUid = getQueryUid(uri);

                CallRequest request = new CallRequest(getHost(), smsg);
                request.operation = op;
                request.uri = uri;
                request.rowId = rowId;
                request.count = callerUid;

                // Stream arguments sit at positions 0 to 4: uri, mode, opts, rowId and a message
                // builder.
                UriHolder access = checkAccess(request, Process.myUid());
                if (access.uri != null) {
                    long[] callerIds = null;
                    try {
                        callerIds = getCallerIds(true);
                    } catch (Throwable thr) {
                    }

                    forwardCall = false;
                    // Returns the descriptor from the redirected provider, or rethrows its error
                    // when none was produced.
                    result = openFileInternal(getContext(), access.uri, null, request.count, mode, opts, callerIds, getComponentTag());
                    if ((callerUid != Process.myUid()) && (smsg != null)) {
                        appendCaller(smsg.append(" from "), getContext());
                    }
                } else {
                    streamAccessAllowed(request, mode, opts);
                    forwardCall = false;
                    result = request.result;
                }

                if ((request.error != null) && (isDebug() || isLogEnabled())) {
                    Log.w(getComponentTag(), "failure when accessing " + uri, request.error);
                } else if (request.devMode && request.trace != null) {
                    if (request.trace.length() > 0) {
                        Log.d(getComponentTag(), request.trace.toString());
                    }
                }
            }
                break;
            case PROVIDER_DUMP: {
                // Unlike the other cases, a failure reading the writer is not caught and leaves
                // invoke.
                PrintWriter writer = getArg(0, PrintWriter.class, args);

                CallRequest request = new CallRequest(getHost(), null);
                request.operation = op;
                request.count = Binder.getCallingUid();
                request.devMode |= isDebug() || isLogEnabled();

                // Passing the Binder uid as preCallerUid and request.count means checkAccess
                // always takes its third branch here and never throws.
                UriHolder access = checkAccess(request, Binder.getCallingUid());
                if (access.uri == null) {
                    boolean handled = false;
                    // A redirect target from checkAccess skips the dump hook and leaves
                    // forwardCall true, so only the superclass dumps.
                    handled |= dumpAllowed(writer);
                    forwardCall = !handled;
                }
            }
                break;
            default:
                break;
        }

        // Every operation not claimed above, including unlisted ones through the default branch,
        // goes to the superclass.
        if (forwardCall) {
            result = super.invoke(op, args);
        }

        return result;
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure turns the cast into a no-op, so a checked throwable escapes without being
        // declared. The RuntimeException return type only lets callers write throw
        // sneakyThrow(...) so the compiler sees the path end.
        throw (T) thrown;
    }
} /* class PermissionProvider */
