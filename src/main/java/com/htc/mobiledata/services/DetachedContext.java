package com.htc.mobiledata.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Context wrapper that blocks receiver registration
 */
class DetachedContext extends ContextWrapper {

    /**
     * Constructs a custom context with blocked receiver registration
     *
     * @param baseContext the original context
     */
    DetachedContext(Context baseContext) {
        super(baseContext);
    }

    /**
     * Blocks dynamic receiver registration; always returns null.
     */
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Only this two-argument overload is blocked. The receiver is never registered, and no
        // sticky intent is returned.
        return null;
    }
}
