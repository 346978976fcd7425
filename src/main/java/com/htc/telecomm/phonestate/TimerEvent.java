package com.htc.telecomm.phonestate;

import com.htc.apputil2.ApiCall;

/**
 * When armed, timestamp is the due time for expiry. When not armed, the event cancels the pending
 * expiry.
 */
class TimerEvent extends ApiCall {
    public boolean armed;
    /**
     * Constructor indicating this block is based on the ApiCall.
     */
    public TimerEvent(String functionName) {
        super(functionName);
    }
}
