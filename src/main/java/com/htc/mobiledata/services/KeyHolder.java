/*
 * Hands out one symmetric and one asymmetric KeyManager per owner: a stored key is opened first,
 * and a new key is generated and saved only when opening fails. Every lookup runs under the
 * owner's shared lock, so concurrent callers get the single cached instance of each kind.
 */
package com.htc.mobiledata.services;

import android.content.Context;
import android.util.Log;

import com.htc.apputil.KeyManager;

/**
 * The class allows concurrent access
 * to a key store.
 */
class KeyHolder {

    KeyHolder(final MdServiceComponent owner) {
        this.owner = owner;
    }

    KeyManager loadOrCreateKey(final Context context,
        final boolean symmetric) {
        final String timeKey = symmetric ? "keySym1" : "keyAsym1";
        KeyManager result = null;

        // owner.lock is created in MdServiceComponent.onHostAttached. Before that it is null, and
        // this synchronized block throws NullPointerException.
        synchronized (this.owner.lock) {
            result = symmetric ? this.symKey : this.asymKey;
            // Only an empty slot is filled below, so an instance that is already cached is never
            // replaced.
            final boolean mustRetain = result == null;
            if (result == null) {
                try {
                    final KeyManager loaded = KeyManager.open(timeKey,
                        context,
                        symmetric);
                    result = loaded;
                } catch (Throwable runtime) {
                    Log.w(this.owner.getLogTag(), "fail to load key - " + timeKey, runtime);
                }
            }
            // Reached when nothing was cached and open failed or threw. Exceptions are logged and
            // become a null result instead of propagating.
            if (result == null) {
                KeyManager generated = null;
                try {
                    generated = new KeyManager(timeKey,
                        context,
                        symmetric);
                } catch (Throwable runtime) {
                    Log.e(this.owner.getLogTag(), "fail to gen key - " + timeKey, runtime);
                }
                // The same generated object is saved again after the cleanup. A second failure
                // makes the method return null and leaves the slot empty, so the next call starts
                // over.
                if (generated != null && !verifyKey(generated, timeKey)) {
                    // clean up the key file and try to store once more
                    KeyManager.cleanupKeyFile(context, symmetric);
                    if (!verifyKey(generated, timeKey)) {
                        generated = null;
                    }

                }
                result = generated;
            }
            if (result != null && mustRetain) {
                if (symmetric) {
                    this.symKey = result;
                } else {
                    this.asymKey = result;
                }
            }
        }
        return result;
    }

    /**
     * Stores the key, deletes it on failure.
     */
    private boolean verifyKey(final KeyManager generated, final String timeKey) {
        // A false return from save() and a throw from save() are treated alike. The logged
        // throwable is save's if it threw, otherwise delete's, and it is null when save simply
        // returned false and delete succeeded.
        Throwable error = null;
        boolean saved = false;
        try {
            saved = generated.save();
        } catch (Throwable runtime) {
            error = runtime;
        }
        if (!saved) {
            try {
                generated.delete();
            } catch (Throwable runtime) {
                if (error == null) {
                    error = runtime;
                }
            }
            Log.e(this.owner.getLogTag(), "fail to store key - " + timeKey, error);
        }
        return saved;
    }
    private KeyManager symKey;
    private KeyManager asymKey;
    final MdServiceComponent owner;
}
