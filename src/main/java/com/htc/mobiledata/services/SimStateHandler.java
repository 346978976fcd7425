/*
 * Runs messages on the handler's thread: code 1 goes to the owner's timeout handling, and the text
 * and throwable it produces are logged.
 */
package com.htc.mobiledata.services;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.htc.apputil.ServiceRequest;

/**
 * Handler for SIM state change process <br>
 */
// package-protected
class SimStateHandler extends Handler {

    SvcpSlotSelection owner;

    /**
     * Dispatches handler messages to one of the operations.
     */
    @Override
    public void handleMessage(Message msg) {
        final StringBuilder message = new StringBuilder();
        Throwable caught = null;
        // owner must be set before any message arrives, since it is read here on every message.
        boolean isLogging = owner.isLoggingEnabled() || ServiceRequest._ServiceComponent.isVerbose();

        switch (msg.what) {
            case 1:
                caught = owner.handleTimeout(msg, message);
                break;
            // Other codes do nothing, but with logging on they still log an empty message.
            default:
                break;
        } // switch

        if ((caught != null) || isLogging) {
            Log.d(owner.getLogTag(), message.toString(), caught);
        }
    }

}
