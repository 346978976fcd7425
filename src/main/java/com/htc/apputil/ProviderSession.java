/*
 * Wraps access to one content provider, identified by authority and scheme, for query, insert,
 * bulk insert, update, delete and batch calls. connect builds a base Uri and acquires a
 * ContentProviderClient: an unstable one when reliable is Boolean.FALSE and the platform allows
 * it, otherwise a stable one. Each operation appends its path to the base Uri and goes through
 * that client, or through the Context's ContentResolver when no client is held. Holding an
 * unstable client sets retrying, which sends operations through loops that drop and reacquire the
 * client after provider death or oversized transactions, waiting per setRetryDelays. Operations
 * are synchronized on the session, and after close they log a warning and return null or 0.
 */
package com.htc.apputil;

import android.content.ContentProviderClient;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;

public class ProviderSession {

    /**
     * Uses the content scheme. A null or TRUE reliable requests a stable client, while FALSE
     * requests an unstable client with retry support.
     */
    public ProviderSession(Context contx, String authority, Boolean reliable) {
        connect(contx, authority, ContentResolver.SCHEME_CONTENT, reliable);
    }

    /**
     * Only the authority and scheme of uri are kept; its path, query and fragment are dropped, so
     * every operation path is relative to the authority root.
     */
    public ProviderSession(Context contx, Uri uri, Boolean reliable) {
        String authority = null;
        String scheme = null;
        if (uri != null) {
            authority = uri.getAuthority();
            scheme = uri.getScheme();
        }
        connect(contx, authority, scheme, reliable);
    }

    /**
     * Each entry is the wait in ms before the next retry after a retriable failure. A negative
     * entry stops retrying at that attempt, and a null or empty array disables retries. The arrays
     * matter only while retrying is set and are ignored after close. Example: {0, 500} allows two
     * retries, the first immediate and the second after 500 ms.
     */
    public synchronized void setRetryDelays(long[] queryDelays, long[] writeDelays) {
        if (!closed) {
            this.queryDelays = queryDelays;
            this.writeDelays = writeDelays;
        }
    }

    /**
     * Returns null after close, because close clears context.
     */
    public synchronized Context getContext() {
        return (!closed) ? context : null;
    }

    /**
     * Returns the Uri that an operation on path would use, or null after close.
     */
    public synchronized Uri buildUri(String path) {
        return (!closed) ? appendPath(uri, path) : null;
    }

    public synchronized Cursor query2(String path, String[] projection,
                                      String selection, String[] selectionArgs,
                                      String sortOrder) {
        Cursor cursor = null;
        if (!closed) {
            Uri pathuri = appendPath(uri, path);
            // With an unstable client every call goes through the retry loop, which never falls
            // back to the ContentResolver.
            if (retrying) {
                return queryWithRetry(pathuri, projection, selection, selectionArgs, sortOrder, queryDelays);
            }
            // client is null when acquisition failed or acquireContentProviderClient found no
            // provider for the authority; the resolver call then locates the provider on each
            // call.
            if (client != null) {
                try {
                    cursor = client.query(pathuri, projection, selection, selectionArgs, sortOrder);
                } catch (RemoteException e) {
                    // RemoteException is checked but query2 does not declare it, so sneakyThrow
                    // rethrows it unchanged.
                    throw sneakyThrow(e);
                }
            } else {
                cursor = context.getContentResolver().query(pathuri, projection, selection, selectionArgs, sortOrder);
            }
        } else {
            Log.w(TAG, "query session has been closed");
            if (isTraceEnabled()) {
                //this exception is just for debug-purpose
                throw new UnsupportedOperationException("query session has been closed");
            }
        }
        return cursor;
    }

    /**
     * Unlike query2, this method declares RemoteException, so a stable client's failure propagates
     * as a checked exception; the retry path still throws any failure unchecked.
     */
    public synchronized Uri insert2(String path, ContentValues values) 
            throws RemoteException {
        Uri retval = null;
        if (!closed) {
            Uri pathuri = appendPath(uri, path);
            if (retrying) {
                return insertWithRetry(pathuri, values, writeDelays);
            }
            if (client != null) {
                retval = client.insert(pathuri, values);
            } else {
                retval = context.getContentResolver().insert(pathuri, values);
            }
        } else {
            Log.w(TAG, "insert session has been closed");
            if (isTraceEnabled()) {
                //this exception is just for debug-purpose
                throw new UnsupportedOperationException("insert session has been closed");
            }
        }
        return retval;
    }

    /**
     * Returns the count reported by the provider, or 0 after close; a stable client's
     * RemoteException is rethrown unchecked, as in query2.
     */
    public synchronized int bulkInsert2(String path, ContentValues[] values) {
        int retval = 0;
        if (!closed) {
            Uri pathuri = appendPath(uri, path);
            if (retrying) {
                return bulkInsertWithRetry(pathuri, values, writeDelays);
            }
            if (client != null) {
                try {
                    retval = client.bulkInsert(pathuri, values);
                } catch (RemoteException e) {
                    throw sneakyThrow(e);
                }
            } else {
                retval = context.getContentResolver().bulkInsert(pathuri, values);
            }
        } else {
            Log.w(TAG, "bulk insert session has been closed");
            if (isTraceEnabled()) {
                //this exception is just for debug-purpose
                throw new UnsupportedOperationException("bulk insert session has been closed");
            }
        }
        return retval;
    }

    /**
     * selection and selectionArgs go straight to the provider; returns its updated-row count, or 0
     * after close. RemoteException from a stable client propagates checked.
     */
    public synchronized int update3(String path, ContentValues values, String selection, String[] selectionArgs) 
            throws RemoteException {
        int retval = 0;
        if (!closed) {
            Uri pathuri = appendPath(uri, path);
            if (retrying) {
                return updateWithRetry(pathuri, values, selection, selectionArgs, writeDelays);
            }
            if (client != null) {
                retval = client.update(pathuri, values, selection, selectionArgs);
            } else {
                retval = context.getContentResolver().update(pathuri, values, selection, selectionArgs);
            }
        } else {
            Log.w(TAG, "update session has been closed");
            if (isTraceEnabled()) {
                //this exception is just for debug-purpose
                throw new UnsupportedOperationException("update session has been closed");
            }
        }
        return retval;
    }

    /**
     * Follows the same dispatch as update3, without values; returns the provider's count, or 0
     * after close.
     */
    public synchronized int delete2(String path, String selection, String[] selectionArgs) 
            throws RemoteException {
        int retval = 0;
        if (!closed) {
            Uri pathuri = appendPath(uri, path);
            if (retrying) {
                return deleteWithRetry(pathuri, selection, selectionArgs, writeDelays);
            }
            if (client != null) {
                retval = client.delete(pathuri, selection, selectionArgs);
            } else {
                retval = context.getContentResolver().delete(pathuri, selection, selectionArgs);
            }
        } else {
            Log.w(TAG, "delete session has been closed");
            if (isTraceEnabled()) {
                //this exception is just for debug-purpose
                throw new UnsupportedOperationException("delete session has been closed");
            }
        }
        return retval;
    }

    /**
     * Batch operations carry their own Uris, so no path is appended; without a client the resolver
     * routes by the base Uri's authority. OperationApplicationException and RemoteException are
     * both rethrown unchecked.
     */
    public synchronized ContentProviderResult[] applyBatch2(ArrayList operations) {
        ContentProviderResult[] retval = null;
        if (!closed) {
            if (retrying) {
                return applyBatchWithRetry(operations, writeDelays);
            }
            try {
                if (client != null) {
                    retval = client.applyBatch(operations);
                } else {
                    retval = context.getContentResolver().applyBatch(uri.getAuthority(), operations);
                }
            } catch (OperationApplicationException e) {
                throw sneakyThrow(e);
            } catch (RemoteException e) {
                throw sneakyThrow(e);
            }
        } else {
            Log.w(TAG, "batch session has been closed");
            if (isTraceEnabled()) {
                //this exception is just for debug-purpose
                throw new UnsupportedOperationException("batch session has been closed");
            }
        }
        return retval;
    }

    /**
     * Only the first call releases the client and clears references. The session cannot reconnect
     * afterwards, since only the constructors call connect.
     */
    public synchronized void close() {
        if (!closed) {
            context = null;
            releaseClient();
            uri = null;
            closed = true;
        }
    }

    /**
     * Gates the debug and warning logs about connection problems and unstable-client fallbacks.
     */
    public boolean isLoggable() {
        return DebugConfig.debugEnabled;
    }

    /**
     * True only when connect obtained an unstable client; it routes every operation through the
     * retry methods.
     */
    private boolean retrying;
    /**
     * Retry waits for query2, in ms; null until setRetryDelays is called, which means no retries.
     */
    private long[] queryDelays;
    /**
     * Retry waits shared by insert, bulk insert, update, delete and batch.
     */
    private long[] writeDelays;
    private Context context;
    /**
     * Base Uri holding only scheme and authority; each call appends its own path.
     */
    private Uri uri;
    /**
     * Current provider client, stable or unstable; null when none could be acquired or after
     * release. acquireClient overwrites it, so any previous client must be released first.
     */
    private ContentProviderClient client;
    /**
     * Set by close and never cleared, so every later operation takes its closed branch.
     */
    private boolean closed;
    /**
     * Cached reflective handle for acquiring an unstable client; looked up on SDK 16 and later
     * while still null, then reused for reacquisition during retries.
     */
    private Object unstableMethod;

    private static final String TAG = "CntPrvdrSess";

    public static final boolean isTraceEnabled() {
        return false;
    }

    /**
     * Stores ctx even when the other arguments are invalid. With a null context, or a null or
     * empty authority or scheme, it only logs which arguments were wrong and leaves uri and client
     * null.
     */
    private void connect(Context ctx, String authority, String scheme, Boolean reliable) {
        context = ctx;
        if (ctx != null && authority != null && authority.length() > 0 && scheme != null && scheme.length() > 0) {
            try {
                // If building fails, uri stays null and the acquisition below receives null.
                uri = new Uri.Builder().authority(authority).scheme(scheme).build();
            } catch (Throwable t) {
                if (isLoggable()) {
                    Log.d(TAG, "fail to locate client", t);
                }
            }
            ContentResolver resolver = ctx.getContentResolver();
            long t1, t2;
            t1 = (isTraceEnabled()) ? SystemClock.elapsedRealtime() : 0;
            Throwable error = null;
            boolean getNew = true;
            // Only Boolean.FALSE tries the unstable client. If none results, getNew falls back to
            // a stable client and retrying stays false.
            if (reliable != null && !reliable) {
                getNew = false;
                error = acquireClient(false, resolver, uri);
                if (client != null) {
                    //only unstable client requires retry
                    retrying = true;
                } else {
                    getNew = true;
                }
            }
            if (getNew) {
                Throwable errorB = acquireClient(true, resolver, uri);
                // When the unstable attempt ran and failed, its error is kept even if the stable
                // fallback succeeds; errorB counts only when no unstable attempt was made.
                if (error == null) {
                    error = errorB;
                }
            }
            t2 = (isTraceEnabled()) ? SystemClock.elapsedRealtime() : 0;
            if (error == null) {
                if (isTraceEnabled()) {
                    StringBuilder buf = new StringBuilder();
                    buf.append("connect to");
                    if (reliable == null || reliable == true) {
                        buf.append(" reliable");
                    }
                    buf.append(" provider ").append(uri).append(' ').append(t2 - t1).append("ms");
                    Log.d(TAG, buf.toString());
                }
            } else {
                if (isLoggable()) {
                    StringBuilder buf = new StringBuilder();
                    buf.append("fail to");
                    if (reliable == null || reliable == true) {
                        buf.append(" reliable");
                    }
                    buf.append(" provider ").append(uri);
                    Log.d(TAG, buf.toString(), error);
                }
            }
        } else if (isLoggable()) {
            StringBuilder buf = new StringBuilder();
            buf.append("parameter incorrect:");
            if (ctx == null) {
                buf.append(" contx");
            }
            if (authority == null) {
                buf.append(" auth");
            } else if (authority.length() <= 0) {
                buf.append(" auth").append(authority.length());
            }
            if (scheme == null) {
                buf.append(" scheme");
            } else if (scheme.length() <= 0) {
                buf.append(" scheme").append(scheme.length());
            }
            Log.d(TAG, buf.toString());
        }
    }

    /**
     * Strips a single leading '/' before appending: "/items/3" and "items/3" both append
     * "items/3", and "//x" appends "/x". Null, "" or "/" return the base unchanged.
     */
    private Uri appendPath(Uri uri, String path) {
        if (path != null) {
            int len = path.length();
            if (len > 0) {
                if (path.charAt(0) == '/') {
                    if (len > 1) {
                        path = path.substring(1);
                    } else {
                        path = null;
                    }
                }
                if (path != null) {
                    uri = Uri.withAppendedPath(uri, path);
                }
            }
        }
        return uri;
    }

    /**
     * Stores the result in the client field and returns the failure instead of throwing. The
     * stable branch can leave client null with no error when no provider matches.
     */
    private Throwable acquireClient(boolean reliable, ContentResolver resolver, Uri uri) {
        Throwable error = null;
        if (reliable) {
            try {
                client = resolver.acquireContentProviderClient(uri);
            } catch (Throwable t) {
                error = t;
            }
        } else {
            ReflectionHelper reflect = new ReflectionHelper(null, null);
            int v;
            // v is assigned before the && test is evaluated, so the fallback message below always
            // carries the SDK level, for example "unstableClient fallback 15".
            if ((v=Build.VERSION.SDK_INT)>=16 && unstableMethod == null) {
                unstableMethod = reflect.getExecutable("android.content.ContentResolver", "acquireUnstableContentProviderClient", new Class[] { Uri.class });
            }
            if (unstableMethod != null) {
                try {
                    client = (ContentProviderClient) ReflectionHelper.invokeExecutable(unstableMethod, resolver, uri);
                } catch (Throwable t) {
                    error = t;
                }
                // A null result without an exception is still reported as an error, so in this
                // branch a null return means a client is held.
                if (client == null) {
                    if (error == null) {
                        error = new UnsupportedOperationException("unstableClient fallback");
                    }
                    if (isLoggable()) {
                        Log.w(TAG, "unstableClient fallback", error);
                    }
                }
            } else {
                String msg = "unstableClient fallback "+v;
                error = new UnsupportedOperationException(msg);
                if (isLoggable()) {
                    Log.d(TAG, msg);
                }
            }
        }
        return error;
    }

    /**
     * close() exists only from API 24, so older levels use release(). Nulling client makes the
     * null checks elsewhere see no client.
     */
    private void releaseClient() {
        if (client != null) {
            if (Build.VERSION.SDK_INT >= 24) client.close(); else client.release();
            client = null;
        }
    }

    // retry only when the provider died or the transaction was too large
    private Long retryDelay(Throwable error, long[] delays, int count) {
        // Returns delays[count], so the attempt number selects the wait. A null error, null or
        // empty delays, an out-of-range count or a negative entry all give null, which ends the
        // loop. Other RemoteException subclasses are never retried.
        if (error != null && delays != null && delays.length > 0 && count >= 0 && count < delays.length && delays[count] >= 0) {
            if (error instanceof android.os.DeadObjectException || error instanceof android.os.TransactionTooLargeException) {
                return delays[count];
            }
        }
        return null;
    }

    /**
     * Loops until retryDelay returns null. Each retry releases the client, sleeps while still
     * holding the session lock, and reacquires an unstable client before the next attempt. With no
     * client at entry it returns null without calling the provider. Trace with delays {100}: the
     * first query throws DeadObjectException, and the client is released and reacquired after 100
     * ms. A successful second query clears error and returns its cursor, while a second
     * DeadObjectException is thrown because index 1 is out of range.
     */
    private Cursor queryWithRetry(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, long[] delays) {
        Cursor cursor = null;
        if (client != null) {
            int idx = 0;
            Throwable error = null;
            Long delay = null;
            do {
                Throwable errorB = null;
                if (delay != null) {
                    // Reacquisition uses this.uri, the base Uri, while the parameter uri carries
                    // the appended path for the call itself.
                    errorB = acquireClient(false, context.getContentResolver(), this.uri);
                }
                Throwable failure;
                if (client != null) {
                    try {
                        cursor = client.query(uri, projection, selection, selectionArgs, sortOrder);
                        failure = null;
                    } catch (Throwable t) {
                        failure = t;
                    }
                    error = failure;
                } else {
                    // Reacquisition failed, so its error decides whether to retry again; error
                    // still holds the earlier call failure, and that is what gets thrown.
                    failure = errorB;
                }
                delay = retryDelay(failure, delays, idx);
                if (delay != null) {
                    releaseClient();
                    if (delay > 0) {
                        // An interrupt ends the wait early and is swallowed, so the retry goes
                        // ahead.
                        try { Thread.sleep(delay); } catch (Throwable t) { }
                    }
                    ++idx;
                } else if (error == null){
                    error = errorB;
                }
            } while (delay != null);
            if (error != null) {
                // Failures surface unchecked through sneakyThrow even though query2 declares no
                // exception.
                throw sneakyThrow(error);
            }
        }
        return cursor;
    }

    /**
     * Runs the same loop as queryWithRetry around client.insert; with no client at entry it
     * returns null, and any failure that is not retried is thrown unchecked.
     */
    private Uri insertWithRetry(Uri uri, ContentValues values, long[] delays) {
        Uri retval = null;
        if (client != null) {
            int idx = 0;
            Throwable error = null;
            Long delay = null;
            do {
                Throwable errorB = null;
                if (delay != null) {
                    errorB = acquireClient(false, context.getContentResolver(), this.uri);
                }
                Throwable failure;
                if (client != null) {
                    try {
                        retval = client.insert(uri, values);
                        failure = null;
                    } catch (Throwable t) {
                        failure = t;
                    }
                    error = failure;
                } else {
                    failure = errorB;
                }
                delay = retryDelay(failure, delays, idx);
                if (delay != null) {
                    releaseClient();
                    if (delay > 0) {
                        try { Thread.sleep(delay); } catch (Throwable t) { }
                    }
                    ++idx;
                } else if (error == null){
                    error = errorB;
                }
            } while (delay != null);
            if (error != null) {
                throw sneakyThrow(error);
            }
        }
        return retval;
    }

    /**
     * Runs the same loop as queryWithRetry around client.bulkInsert; returns 0 when no client is
     * held at entry.
     */
    private int bulkInsertWithRetry(Uri uri, ContentValues[] values, long[] delays) {
        int retval = 0;
        if (client != null) {
            int idx = 0;
            Throwable error = null;
            Long delay = null;
            do {
                Throwable errorB = null;
                if (delay != null) {
                    errorB = acquireClient(false, context.getContentResolver(), this.uri);
                }
                Throwable failure;
                if (client != null) {
                    try {
                        retval = client.bulkInsert(uri, values);
                        failure = null;
                    } catch (Throwable t) {
                        failure = t;
                    }
                    error = failure;
                } else {
                    failure = errorB;
                }
                delay = retryDelay(failure, delays, idx);
                if (delay != null) {
                    releaseClient();
                    if (delay > 0) {
                        try { Thread.sleep(delay); } catch (Throwable t) { }
                    }
                    ++idx;
                } else if (error == null){
                    error = errorB;
                }
            } while (delay != null);
            if (error != null) {
                throw sneakyThrow(error);
            }
        }
        return retval;
    }

    /**
     * Runs the same loop as queryWithRetry around client.update, using the write delays passed by
     * update3; returns 0 when no client is held at entry.
     */
    private int updateWithRetry(Uri uri, ContentValues values, String selection, String[] selectionArgs, long[] delays) {
        int retval = 0;
        if (client != null) {
            int idx = 0;
            Throwable error = null;
            Long delay = null;
            do {
                Throwable errorB = null;
                if (delay != null) {
                    errorB = acquireClient(false, context.getContentResolver(), this.uri);
                }
                Throwable failure;
                if (client != null) {
                    try {
                        retval = client.update(uri, values, selection, selectionArgs);
                        failure = null;
                    } catch (Throwable t) {
                        failure = t;
                    }
                    error = failure;
                } else {
                    failure = errorB;
                }
                delay = retryDelay(failure, delays, idx);
                if (delay != null) {
                    releaseClient();
                    if (delay > 0) {
                        try { Thread.sleep(delay); } catch (Throwable t) { }
                    }
                    ++idx;
                } else if (error == null){
                    error = errorB;
                }
            } while (delay != null);
            if (error != null) {
                throw sneakyThrow(error);
            }
        }
        return retval;
    }

    /**
     * Runs the same loop as queryWithRetry around client.delete; returns 0 when no client is held
     * at entry.
     */
    private int deleteWithRetry(Uri uri, String selection, String[] selectionArgs, long[] delays) {
        int retval = 0;
        if (client != null) {
            int idx = 0;
            Throwable error = null;
            Long delay = null;
            do {
                Throwable errorB = null;
                if (delay != null) {
                    errorB = acquireClient(false, context.getContentResolver(), this.uri);
                }
                Throwable failure;
                if (client != null) {
                    try {
                        retval = client.delete(uri, selection, selectionArgs);
                        failure = null;
                    } catch (Throwable t) {
                        failure = t;
                    }
                    error = failure;
                } else {
                    failure = errorB;
                }
                delay = retryDelay(failure, delays, idx);
                if (delay != null) {
                    releaseClient();
                    if (delay > 0) {
                        try { Thread.sleep(delay); } catch (Throwable t) { }
                    }
                    ++idx;
                } else if (error == null){
                    error = errorB;
                }
            } while (delay != null);
            if (error != null) {
                throw sneakyThrow(error);
            }
        }
        return retval;
    }

    /**
     * Runs the same loop around client.applyBatch. A retry resubmits the whole operations list,
     * and an OperationApplicationException is never retried.
     */
    private ContentProviderResult[] applyBatchWithRetry(ArrayList operations, long[] delays) {
        ContentProviderResult[] retval = null;
        if (client != null) {
            int idx = 0;
            Throwable error = null;
            Long delay = null;
            do {
                Throwable errorB = null;
                if (delay != null) {
                    errorB = acquireClient(false, context.getContentResolver(), this.uri);
                }
                Throwable failure;
                if (client != null) {
                    try {
                        retval = client.applyBatch(operations);
                        failure = null;
                    } catch (Throwable t) {
                        failure = t;
                    }
                    error = failure;
                } else {
                    failure = errorB;
                }
                delay = retryDelay(failure, delays, idx);
                if (delay != null) {
                    releaseClient();
                    if (delay > 0) {
                        try { Thread.sleep(delay); } catch (Throwable t) { }
                    }
                    ++idx;
                } else if (error == null){
                    error = errorB;
                }
            } while (delay != null);
            if (error != null) {
                throw sneakyThrow(error);
            }
        }
        return retval;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown as is and the
        // RuntimeException return never happens. Callers write throw sneakyThrow(e) so the
        // compiler treats that branch as ending.
        throw (T) thrown;
    }

}
