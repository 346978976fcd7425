package com.htc.telecomm.phonestate;

import com.htc.apputil2.ApiCall;

/**
 * Carries the id (null for the default listener) from listener creation in handleRequest to
 * installation in postProcess.
 */
class ListenerEvent extends ApiCall {
    public Long subId;
    public volatile SubscriptionListener listener;
    /**
     * Constructor indicating this block is based on the ApiCall.
     */
    public ListenerEvent(String functionName) {
        super(functionName);
    }
}
