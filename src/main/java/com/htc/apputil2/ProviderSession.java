/*
 * Wraps calls to one content provider and retries them when the remote side fails. A constructor
 * runs connect, which checks its input, builds providerUri and picks a mode. With usableUnstable
 * false the session is marked connected, and every operation goes through a WithRetry loop that
 * acquires an unstable client lazily and retries on DeadObjectException or
 * TransactionTooLargeException, using the read or write backoff arrays. Otherwise a stable client
 * is acquired, and calls go to it, or to the ContentResolver when none was returned. Every public
 * operation is synchronized on the session, and after close each one logs and returns null or 0.
 */
package com.htc.apputil2;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.SystemClock;
import android.os.TransactionTooLargeException;
import android.util.Log;

/**
 * Connection session to content provider <br>
 */
public class ProviderSession {
    /**
     * True only in unstable mode. It sends the public operations to the retry loops instead of
     * making direct calls.
     */
    private boolean connected ;     // delay connect to provider
    /**
     * Built in connect from the source uri with its authority and scheme set. Paths given to
     * operations are appended per call and never stored here.
     */
    private Uri providerUri ;       // this could be different from constructor input uri
    /**
     * In stable mode this is set once by connect. In unstable mode it is released before each
     * retry sleep and acquired again on the next loop pass, so it can be null between calls.
     */
    private ContentProviderClient client ;
    private Context context ;
    /**
     * Set only by close. Every public method checks it first, so a closed session never touches
     * client or context again.
     */
    private boolean released ;

    // retry delays in millisecond, first element is the sleep before the first retry, second before the second, etc...
    private long[] readBackoffs ;
    /**
     * Write delays serve insert, bulk insert, update and delete; read delays serve query3 and
     * openStream. For example {100, 1000} allows two retries, after 100 ms and then 1000 ms, for
     * three attempts in all.
     */
    private long[] writeBackoffs ;

    /**
     * Construct Provider Session with 2 non-null parameters <br>
     *
     * @param context application context
     * @param uri target provider to connect to
     * @param usableUnstable
     *      null or true connects with a stable client <br>
     *      false connects with an unstable client, operations then retry on DeadObjectException
     */
    public ProviderSession(Context context, Uri uri, Boolean usableUnstable) {
       // The fresh Throwable records the caller's stack, so an argument error from connect points
       // at the constructor's caller. A null uri leaves both authority and scheme null, which
       // fails validation.
       Throwable err = connect(context, uri,
           uri != null ? uri.getAuthority() : null, uri != null ? uri.getScheme() : null,
           usableUnstable, new Throwable("call stack")) ;
       // Any client acquired before the failure is released first. The original error is then
       // thrown as is, checked or not, without wrapping.
       if (err != null) { this.releaseClient() ; throw rethrowUnchecked(err) ; }
    }
    /**
     * Construct Provider Session with authority and scheme <br>
     *
     * @param context application context
     * @param authority target provider authority to connect to
     * @param usableUnstable
     *      null or true connects with a stable client <br>
     *      false connects with an unstable client, operations then retry on DeadObjectException
     */
    public ProviderSession(Context context, String authority, Boolean usableUnstable) {
        Throwable err = connect(
            context, null, authority, "content", usableUnstable,
            new Throwable("call stack")
        ) ;
        if (err != null) { this.releaseClient(); throw rethrowUnchecked(err) ; }
    }

    /**
     * Set backoffs time to use when retry read/write operations on provider
     *
     * @param opt_readBackoffs
     *      specify retry time in millisecond for read operations to transient errors<br>
     *      pass null if no retry
     * @param opt_writeBackoffs
     *      specify retry time in millisecond for write operations to transient errors<br>
     *      pass null if no retry
     */
    public synchronized void setBackoffs(long[] opt_readBackoffs, long[] opt_writeBackoffs) {
        // The arrays are stored by reference as given, so a caller that later changes an element
        // changes the delays of later retries. Null turns retrying off. The call has no effect
        // after close.
        if ( ! this.released ) {
            this.readBackoffs = opt_readBackoffs ;
            this.writeBackoffs = opt_writeBackoffs ;
        }
    }

    /**
     *  Add more path to current provider uri, useful for yet more detailed query <br>
     *
     *  @param path - path to be added to uri
     *  @return uri with previous built-in uri + input path
     */
    public synchronized Uri buildUri(String path) {
        // After close this returns null instead of a uri.
        return ( !this.released ) ? this.appendPath(providerUri, path) : null ;
    }

    /**
     * @see android.content.ContentProvider#query(Uri, String[], String, String[], String)
     */
    public synchronized Cursor query3(
        String path,
        String[] columns,
        String condition,
        String[] conditionValues,
        String sortOrder
    ) {
        // In stable mode the stable client is used when one was acquired, otherwise the resolver.
        // In unstable mode the retry loop uses readBackoffs. Any throwable, including a checked
        // RemoteException, is rethrown unchanged.
        try {
            if ( ! this.released ) {
                 Uri uri = appendPath(providerUri, path) ;
                 return ! this.connected ?
                         ( client != null ? client.query(uri, columns, condition, conditionValues, sortOrder) :
                           context.getContentResolver().query(uri, columns, condition, conditionValues, sortOrder) ) :
                         queryWithRetry(uri, columns, condition, conditionValues, sortOrder, this.readBackoffs) ;
            }
        } catch (Throwable ex) {
            throw rethrowUnchecked(ex) ;
        }
        // Reached only after close. isTimingEnabled returns false, so this returns null instead of
        // throwing.
        Log.w("CntPrvdrSess", "query session has been closed") ;
        if ( !isTimingEnabled() ) return null ;
        throw new UnsupportedOperationException("query session has been closed") ;
    }

    /**
     * @see android.content.ContentProvider#insert(Uri, ContentValues)
     */
    public synchronized Uri insert3(
        String path, ContentValues values
    ) {
        // Routed like query3, but the retry path uses writeBackoffs.
        try {
            if ( ! this.released ) {
                Uri uri = appendPath(providerUri, path) ;
                return ! this.connected ?
                        ( client != null ? client.insert(uri, values) :
                          context.getContentResolver().insert(uri, values) ) :
                        insertWithRetry(uri, values, this.writeBackoffs) ;
            }
        } catch (Throwable ex) {
            throw rethrowUnchecked(ex) ;
        }
        Log.w("CntPrvdrSess", "insert session has been closed") ;
        // A closed session yields null here rather than an exception.
        if ( !isTimingEnabled() ) return null ;
        throw new UnsupportedOperationException("insert session has been closed") ;
    }

    /**
     * @see android.content.ContentProvider#bulkInsert(Uri, ContentValues[])
     */
    public synchronized int bulkInsert3(
        String path, ContentValues[] values
    ) {
        // Routed like insert3. The retry path also uses writeBackoffs.
        try {
            if ( ! this.released ) {
                Uri uri = appendPath(providerUri, path) ;
                return ! this.connected ?
                        ( client != null ? client.bulkInsert(uri, values) :
                          context.getContentResolver().bulkInsert(uri, values) ) :
                        bulkInsertWithRetry(uri, values, this.writeBackoffs) ;
            }
        } catch (Throwable ex) {
            throw rethrowUnchecked(ex) ;
        }
        Log.w("CntPrvdrSess", "bulk insert session has been closed") ;
        // A closed session yields 0, which callers cannot tell apart from zero rows inserted.
        if ( !isTimingEnabled() ) return 0 ;
        throw new UnsupportedOperationException("bulk insert session has been closed") ;
    }

    /**
     * @see android.content.ContentProvider#update(Uri, ContentValues, String, String[])
     */
    public synchronized int update4(
        String path, ContentValues values, String condition, String[] conditionValues
    ) {
        try {
            if ( ! this.released ) {
                Uri uri = appendPath(providerUri, path) ;
                return ! this.connected ?
                    ( client != null ? client.update(uri, values, condition, conditionValues) :
                      context.getContentResolver().update(uri, values, condition, conditionValues) ) :
                    updateWithRetry(uri, values, condition, conditionValues, this.writeBackoffs) ;
            }
        } catch (Throwable ex) {
            throw rethrowUnchecked(ex) ;
        }
        Log.w("CntPrvdrSess", "update session has been closed") ;
        // As with bulk insert, a closed session reports 0 rows changed.
        if ( !isTimingEnabled() ) return 0 ;
        throw new UnsupportedOperationException("update session has been closed") ;
    }

    /**
     * @see android.content.ContentProvider#delete(Uri, String, String[])
     */
    public synchronized int delete3(
        String path, String condition, String[] conditionValues
    ) {
        try {
            if ( ! this.released ) {
                Uri uri = appendPath(providerUri, path) ;
                return ! this.connected ?
                        ( client != null ? client.delete(uri, condition, conditionValues) :
                          context.getContentResolver().delete(uri, condition, conditionValues) ) :
                        deleteWithRetry(uri, condition, conditionValues, this.writeBackoffs) ;
            }
        } catch (Throwable ex) {
            throw rethrowUnchecked(ex) ;
        }
        Log.w("CntPrvdrSess", "delete session has been closed") ;
        // As with update, a closed session reports 0 rows deleted.
        if ( !isTimingEnabled() ) return 0 ;
        throw new UnsupportedOperationException("delete session has been closed") ;
    }

    /**
     * @see android.content.ContentProvider#openTypedAssetFile(Uri, String, Bundle)
     */
    public synchronized AssetFileDescriptor openStream(
        String path, String mimeTypeFilter, Bundle opts
    ) {
        try {
            if ( ! this.released ) {
                Uri uri = appendPath(providerUri, path) ;
                // This is a read, so the retry path uses readBackoffs, as query3 does.
                return ! this.connected ?
                    ( client != null ? client.openTypedAssetFileDescriptor(uri, mimeTypeFilter, opts) :
                      context.getContentResolver().openTypedAssetFileDescriptor(uri, mimeTypeFilter, opts) ) :
                    openStreamWithRetry(uri, mimeTypeFilter, opts, this.readBackoffs) ;
            }
        } catch (Throwable ex) {
            throw rethrowUnchecked(ex) ;
        }
        Log.w("CntPrvdrSess", "getStream session has been closed") ;
        // A closed session yields a null descriptor.
        if ( !isTimingEnabled() ) return null ;
        throw new UnsupportedOperationException("getStream session has been closed") ;
    }

    /**
     * Close current session, make doing query/update/delete/insert impossible <br>
     * Call close() to make content provider able reclaim session resource
     */
    public synchronized void close() {
        // Repeat calls do nothing. The client is released, and any failure to release it is
        // ignored here.
        if ( ! this.released ) {
            this.context = null ;
            this.releaseClient();
            this.providerUri = null ;
            this.released = true ;
        }
    }

    /**
     * Check for debug enabled
     */
    public boolean isLoggable() {
        return FeatureFlags.ENABLED ;
    }
    /**
     * Check for time performance recording enabled <br>
     */
    public static final boolean isTimingEnabled() {
        // A constant false. It turns off the timing log in connect and makes operations on a
        // closed session return null or 0 instead of throwing.
        return false ;
    }

    // Build real provider connection (Binder) and URI
    private Throwable connect(
        Context context, Uri source,
        String authority, String scheme,
        Boolean usableUnstable, Throwable trace
    ) {
        // The context is stored before validation, so it is kept even when the arguments fail.
        this.context = context ;
        Throwable err = null, hack ;
        // An empty authority or scheme fails just like a null one.
        if (context == null || authority == null || authority.length() <= 0 || scheme == null || scheme.length() <= 0) {
            if ( isLoggable() ) {
                StringBuilder buf = new StringBuilder() ;
                buf.append("parameter incorrect:") ;
                if (context == null) buf.append(" contx") ;
                if (authority == null) buf.append(" auth") ; else if (authority.length() <= 0) buf.append(" auth").append(authority.length()) ;
                if (scheme == null) buf.append(" scheme") ; else if (scheme.length() <= 0) buf.append(" scheme").append(scheme.length()) ;
                Log.w("CntPrvdrSess", buf.toString(), trace) ;
            }
            // The exception carries no message. Its stack trace is replaced with the captured
            // caller stack, so the thrown error shows where the session was created.
            err = hack = new IllegalArgumentException() ;
            if (trace != null) hack.setStackTrace(trace.getStackTrace()) ;
        } else {
            try {
                Uri.Builder builder = source != null ? source.buildUpon() : new Uri.Builder() ;
                // If this throws, providerUri keeps its earlier value, which is null in a new
                // session. The error is only logged, and acquisition below still runs.
                providerUri = builder.authority(authority).scheme(scheme).build();
            } catch (Throwable ex) {
                if ( isLoggable() ) Log.d("CntPrvdrSess", "fail to locate client", ex) ;
            }
            ContentResolver resolver = context.getContentResolver() ;
            long t = isTimingEnabled() ? SystemClock.elapsedRealtime() : 0L ;
            boolean failure = true ; // assume fail
            // In unstable mode both outcomes set connected and clear the error, so failure becomes
            // false and the stable attempt below is skipped. A missing client is then acquired by
            // the first retry loop.
            if (usableUnstable != null && ! usableUnstable) {
                err = acquireClient(false, resolver, providerUri) ;
                if (client != null) {
                    failure = ! (this.connected = true) ;
                    err = null ;
                } else {
                    failure = ! (this.connected = true) ;
                    err = null ;
                }
            }
            // Stable mode, used when usableUnstable is null or true. An error from the stable
            // acquisition is kept only if no earlier error exists.
            if (failure) {
                hack = acquireClient(true, resolver, providerUri) ;
                err = err != null ? err : hack ;
            }
            // Runs only when isTimingEnabled returns true. It logs the connect outcome and the
            // time taken, with the error attached on failure.
            if ( isTimingEnabled() ) {
                t = SystemClock.elapsedRealtime() - t ;
                boolean success = client != null && err == null ;
                StringBuilder buf = new StringBuilder() ;
                buf.append(success ? "connect" : "fail").append(" to") ;
                if (usableUnstable == null || usableUnstable) buf.append(" reliable") ;
                buf.append(" provider ").append(providerUri) ;
                if (success && t > 0L) buf.append(' ').append(t).append("ms") ;
                Log.d("CntPrvdrSess", buf.toString(), success? null : err) ;
            }
        }
        return err ;
    }

    // build up source uri to desired new uri with providing 'path'
    private Uri appendPath(Uri source, String path) {
        // One leading slash is stripped, so "/items/3" appends "items/3". A lone "/", an empty
        // path or null leaves source unchanged.
        if (path != null) {
            int len = path.length() ;
            if (len > 0) {
                if (path.charAt(0) == '/') path = ( len > 1 ) ? path.substring(1) : null ;
                if (path != null) source = Uri.withAppendedPath(source, path) ;
            }
        }
        return source ;
    }
    // build up stable client connection or unstable in backward compatible manner
    private Throwable acquireClient(boolean stable, ContentResolver resolver, Uri uri) {
        Throwable err = null ;
        // In stable mode a thrown exception is captured and returned, and client is left as it
        // was.
        if (stable) {
            try {
                client = resolver.acquireContentProviderClient(uri);
            } catch (Throwable ex) {
                err = ex ;
            }
        } else {
            ReflectionUtil util = new ReflectionUtil(null, null) ;
            int SDK_INT = Build.VERSION.SDK_INT ;
            // The unstable acquire method is looked up by reflection only on SDK 16 or later, and
            // only until it is cached in unstableAcquireMethod.
            if (SDK_INT >= 16 && unstableAcquireMethod == null) {
                unstableAcquireMethod = util.getExecutable("android.content.ContentResolver", "acquireUnstableContentProviderClient", new Class[] { Uri.class }) ;
            }
            if (unstableAcquireMethod != null) {
                try {
                    client = (ContentProviderClient) ReflectionUtil.invokeExecutable(unstableAcquireMethod, resolver, uri);
                } catch (Throwable ex) {
                    err = ex ;
                }
                // A null client with no exception still produces an error, so callers can detect
                // the failure.
                if (client == null) {
                    err = err != null ? err : new UnsupportedOperationException("unstableClient fallback") ;
                    if ( isLoggable() ) Log.w("CntPrvdrSess", "unstableClient fallback", err) ;
                }
            } else {
                // On SDKs below 16, or when the lookup found nothing, the error names the SDK
                // level and no client is acquired.
                err = new UnsupportedOperationException("unstableClient fallback " + SDK_INT) ;
                if ( isLoggable() ) Log.d("CntPrvdrSess", err.getMessage()) ;
            }
        }
        return err ;
    }
    // release wrapped client to CP resource on closing session
    private Throwable releaseClient() {
        Throwable err = null ;
        if (client != null) {
            try {
                // close is used on API 24 and later, release before that. client is cleared even
                // when the call throws.
                if (Build.VERSION.SDK_INT >= 24) client.close(); else client.release();
            } catch (Throwable ex) {
                err = ex ;
            }
            client = null ;
        }
        return err ;
    }
    // precondition to check before retry operation or giving up
    private Long retryDelay(Throwable error, long[] backoffs, int i) {
        // Returns a delay only for a transient error type and an index inside the array with a
        // non-negative entry. With {100, 500}, a DeadObjectException gives 100 at i=0, 500 at i=1
        // and null at i=2. Any other exception type gives null, which ends the loop.
        return error != null && backoffs != null && backoffs.length > 0 && i >= 0 && i < backoffs.length && backoffs[i] >= 0L &&
                ( error instanceof DeadObjectException || error instanceof TransactionTooLargeException ) ?
            backoffs[i] : null ;
    }
    // sleep with backoff in case of re-try conditions reached
    private Long sleepBeforeRetry(Throwable error, long[] backoffs, int i) {
        Long backoff = retryDelay(error, backoffs, i) ;
        if (backoff != null) {
            // Releasing first makes the next loop pass acquire a new unstable client instead of
            // reusing the one that failed. The sleep runs while the session monitor is held, so
            // other calls on this session wait. A delay of 0 retries at once, and an interrupted
            // sleep just ends early.
            this.releaseClient() ;
            if (backoff > 0L) { try { Thread.sleep(backoff) ; } catch (Throwable ex) { ; } }
        }
        return backoff ;
    }

    // reconnects with an unstable client and retries while the error is transient and backoffs remain
    private Cursor queryWithRetry(
        Uri uri,
        String[] columns,
        String condition,
        String[] conditionValues,
        String sortOrder,
        long[] backoffs
    ) {
        // Example with backoffs {200}. On pass 0 the query throws DeadObjectException; the delay
        // is 200, so the client is released and the loop sleeps. On pass 1 a client is acquired,
        // the query succeeds, last is null, the delay is null and the cursor is returned.
        Cursor cursor = null ;
        Throwable err, error = null, last ;
        for (int i = 0; ; i++) {
            // Acquisition happens only when no client is held, which is the first pass in unstable
            // mode or any pass after a release. It uses providerUri, not the path-extended uri.
            err = client == null ? this.acquireClient(false, context.getContentResolver(), providerUri) : null ;
            last = err ;
            if (client != null) { try {
                cursor = client.query(uri, columns, condition, conditionValues, sortOrder);
                last = null ;
            } catch (Throwable ex) {
                last = ex ;
            }
            // error is updated only when a client existed. If acquisition fails on a later pass,
            // that failure gets no delay, so the loop ends and the earlier operation error is the
            // one thrown.
            error = last ; }
            if (sleepBeforeRetry(last, backoffs, i) == null) {
                // When no operation was ever attempted, the acquisition error is thrown instead.
                if (error == null) error = err ;
                break ;
            }
        }
        if (error != null) throw rethrowUnchecked(error) ;
        return cursor ;
    }

    /**
     * The same loop as queryWithRetry, applied to insert. It returns null if the first pass
     * succeeds with a null uri.
     */
    private Uri insertWithRetry(
       Uri uri,
       ContentValues values,
       long[] backoffs
    ) {
        Uri result = null ;
        Throwable err, error = null, last ;
        for (int i = 0; ; i++) {
            err = client == null ? this.acquireClient(false, context.getContentResolver(), providerUri) : null ;
            last = err ;
            if (client != null) { try {
                result = client.insert(uri, values);
                last = null ;
            } catch (Throwable ex) {
                last = ex ;
            }
            error = last ; }
            if (sleepBeforeRetry(last, backoffs, i) == null) {
                if (error == null) error = err ;
                break ;
            }
        }
        if (error != null) throw rethrowUnchecked(error) ;
        return result ;
    }

    /**
     * The same retry loop, applied to bulkInsert.
     */
    private int bulkInsertWithRetry(
        Uri uri,
        ContentValues[] values,
        long[] backoffs
    ) {
        int result = 0 ;
        Throwable err, error = null, last ;
        for (int i = 0; ; i++) {
            err = client == null ? this.acquireClient(false, context.getContentResolver(), providerUri) : null ;
            last = err ;
            if (client != null) { try {
                result = client.bulkInsert(uri, values);
                last = null ;
            } catch (Throwable ex) {
                last = ex ;
            }
            error = last ; }
            if (sleepBeforeRetry(last, backoffs, i) == null) {
                if (error == null) error = err ;
                break ;
            }
        }
        if (error != null) throw rethrowUnchecked(error) ;
        return result ;
    }

    /**
     * The same retry loop, applied to update.
     */
    private int updateWithRetry(
        Uri uri,
        ContentValues values,
        String condition,
        String[] conditionValues,
        long[] backoffs
    ) {
        int result = 0 ;
        Throwable err, error = null, last ;
        for (int i = 0; ; i++) {
            err = client == null ? this.acquireClient(false, context.getContentResolver(), providerUri) : null ;
            last = err ;
            if (client != null) { try {
                result = client.update(uri, values, condition, conditionValues);
                last = null ;
            } catch (Throwable ex) {
                last = ex ;
            }
            error = last ; }
            if (sleepBeforeRetry(last, backoffs, i) == null) {
                if (error == null) error = err ;
                break ;
            }
        }
        if (error != null) throw rethrowUnchecked(error) ;
        return result ;
    }

    /**
     * The same retry loop, applied to delete.
     */
    private int deleteWithRetry(
        Uri uri,
        String condition,
        String[] conditionValues,
        long[] backoffs
    ) {
        int result = 0 ;
        Throwable err, error = null, last ;
        for (int i = 0; ; i++) {
            err = client == null ? this.acquireClient(false, context.getContentResolver(), providerUri) : null ;
            last = err ;
            if (client != null) { try {
                result = client.delete(uri, condition, conditionValues);
                last = null ;
            } catch (Throwable ex) {
                last = ex ;
            }
            error = last ; }
            if (sleepBeforeRetry(last, backoffs, i) == null) {
                if (error == null) error = err ;
                break ;
            }
        }
        if (error != null) throw rethrowUnchecked(error) ;
        return result ;
    }

    /**
     * The same retry loop, applied to openTypedAssetFileDescriptor.
     */
    private AssetFileDescriptor openStreamWithRetry(
        Uri uri,
        String mimeTypeFilter,
        Bundle opts,
        long[] backoffs
    ) {
        AssetFileDescriptor result = null ;
        Throwable err, error = null, last ;
        for (int i = 0; ; i++) {
            err = client == null ? this.acquireClient(false, context.getContentResolver(), providerUri) : null ;
            last = err ;
            if (client != null) { try {
                result = client.openTypedAssetFileDescriptor(uri, mimeTypeFilter, opts);
                last = null ;
            } catch (Throwable ex) {
                last = ex ;
            }
            error = last ; }
            if (sleepBeforeRetry(last, backoffs, i) == null) {
                if (error == null) error = err ;
                break ;
            }
        }
        if (error != null) throw rethrowUnchecked(error) ;
        return result ;
    }

    /**
     * The cached reflective handle used by acquireClient for unstable clients. It is null until
     * the first unstable acquisition on SDK 16 or later.
     */
    private Object unstableAcquireMethod ;

    /**
     * At each throw site T is inferred as RuntimeException, and the cast is erased, so the
     * original throwable propagates unchanged without being declared. The method never returns;
     * its return type only lets callers write throw rethrowUnchecked(e).
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T)t ;
    }
}
