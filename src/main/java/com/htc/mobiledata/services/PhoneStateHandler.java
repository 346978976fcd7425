/*
 * A handler that sends message code 1 to phoneState.handleTimeout, which fills a shared
 * StringBuilder. The text is logged under the owner's tag when an exception comes back or logging
 * is on. phoneState must be set before any message arrives.
 */
package com.htc.mobiledata.services;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.htc.apputil.ServiceRequest;

class PhoneStateHandler extends Handler {
    SvcpPhoneState phoneState;

    @Override
    public void handleMessage(final Message msg) {
        Throwable e = null;
        StringBuilder builder = new StringBuilder();
        boolean verbose = (phoneState.isLoggingEnabled() || ServiceRequest._ServiceComponent.isVerbose());
        switch (msg.what) {
            case 1:
                e = phoneState.handleTimeout(msg, builder);
                break;
        }
        if (e != null || verbose) Log.d(phoneState.getLogTag(), builder.toString(), e);
    }
}
