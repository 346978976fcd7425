package com.htc.telecomm.phonestate;

import com.htc.apputil2.ApiCall;

/**
 * Starts monitoring. Only the first EnableEvent creates the registration, and later ones are
 * ignored.
 */
public class EnableEvent extends ApiCall {
    public int subId;

    /**
     * Constructor indicating this block is based on the ApiCall.
     */
    public EnableEvent(String functionName) {
        super(functionName);
    }
}
