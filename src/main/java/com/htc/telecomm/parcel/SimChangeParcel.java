package com.htc.telecomm.parcel;

import com.htc.apputil2.ApiCall;

/**
 * A request of the telecomm service that carries no fields of its own.
 */
public class SimChangeParcel extends ApiCall {

    public SimChangeParcel(String string) {
        super(string);
    }
}
