package com.htc.telecomm.phonestate;

import com.htc.apputil2.ApiCall;

/**
 * Sent for each reported message, to mark its listener as received.
 */
class ReceiveEvent extends ApiCall {
    public volatile Long subId; // null for the default listener
    /**
     * Constructor indicating this block is based on the ApiCall.
     */
    public ReceiveEvent(String functionName) {
        super(functionName);
    }
}
