package com.htc.telecomm.pco2;

import android.net.Network;

import com.htc.apputil2.ApiCall;

/**
 * Holds error text, retry, cancel and network choice for one call. The string goes to ApiCall.
 */
class EasRequestState extends ApiCall {
    public String errorMessage;
    public boolean retryable;
    public boolean useNetwork;
    public boolean cancelled;
    public Network network;

    public EasRequestState(String ticket) { super(ticket); }
}
