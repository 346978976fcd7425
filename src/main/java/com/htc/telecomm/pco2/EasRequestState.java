package com.htc.telecomm.pco2;

import android.net.Network;

import com.htc.telecomm.parcel.ItemsParcel;

/**
 * Holds error text, retry, cancel and network choice for one call. The string goes to ApiCall.
 * It is the call's ItemsParcel to PcoNetworkController, which answers it with the network.
 */
class EasRequestState extends ItemsParcel {
    public String errorMessage;
    public boolean retryable;
    public boolean useNetwork;
    public boolean cancelled;
    public Network network;

    public EasRequestState(String ticket) { super(ticket); }
}
