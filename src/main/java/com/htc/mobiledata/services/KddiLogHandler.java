/*
 * Runs timeout handling for a SvcpKddiCustomization when a message has code 1, then logs the
 * outcome. The customization field must be set before any message arrives.
 */
package com.htc.mobiledata.services;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.htc.apputil.ServiceRequest;

class KddiLogHandler extends Handler {

    SvcpKddiCustomization customization;

    @Override
    public void handleMessage(final Message msg) {
        final StringBuilder sbLog = new StringBuilder();
        Throwable error = null;
        final boolean isLog = customization.isLoggingEnabled()
                || ServiceRequest._ServiceComponent.isVerbose();
        switch (msg.what) {
            case 1:
                error = customization.handleTimeout(msg, sbLog);
                break;
            default:
                break;
        }
        // Logs on error even when logging is off. With logging on, any other message code logs an
        // empty line.
        if (error != null || isLog) {
            Log.d(customization.getLogTag(), sbLog.toString(), error);
        }
    }

}
