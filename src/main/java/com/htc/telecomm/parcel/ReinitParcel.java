package com.htc.telecomm.parcel;

import com.htc.apputil2.ApiCall;

/**
 * A request of the telecomm service that carries no fields of its own.
 */
public class ReinitParcel extends ApiCall {

    public ReinitParcel(String string) {
        super(string);
    }
}
