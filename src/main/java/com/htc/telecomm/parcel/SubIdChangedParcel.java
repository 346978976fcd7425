package com.htc.telecomm.parcel;

import com.htc.apputil2.ApiCall;

/**
 * A request of the telecomm service that carries no fields of its own.
 */
public class SubIdChangedParcel extends ApiCall {

    public SubIdChangedParcel(String string) {
        super(string);
    }
}
