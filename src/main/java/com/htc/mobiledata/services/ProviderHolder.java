/*
 * Lazily opens one ProviderSession for the owner under the owner's shared lock. The same session
 * is returned until MdServiceComponent.release closes it and clears the field.
 */
package com.htc.mobiledata.services;

import android.content.Context;
import android.util.Log;

import com.htc.apputil.ProviderSession;
import com.htc.apputil.ServiceRequest;
import com.htc.mobiledata.RetryConfig;

/**
 * The component command and control
 * the shared resource such as provider.
 */
class ProviderHolder {

    ProviderHolder(final MdServiceComponent owner) {
        this.owner = owner;
    }

    final ProviderSession getProvider(final Context context) {
        ProviderSession accessor;
        synchronized (this.owner.lock) {
            if (this.provider == null) {
                if (ServiceRequest._ServiceComponent.isVerbose()) {
                    Log.d(this.owner.getLogTag(), "[DEV] " + "allocate" + " access to provider");
                }
                this.provider = new ProviderSession(context, "com.htc.mobiledata", Boolean.FALSE);
                // Retry delays are set only when the session is created, so they apply for the
                // whole life of that session.
                this.provider.setRetryDelays(RetryConfig.RETRY_DELAYS_ALT_MS, RetryConfig.RETRY_DELAYS_MS);
            }
            accessor = this.provider;
        }
        return accessor;
    }
    /**
     * Package-private so that release can close and clear it directly.
     */
    ProviderSession provider;
    final MdServiceComponent owner;
}
