package com.htc.telecomm.parcel;

import com.htc.apputil2.ApiCall;

/**
 * The SIM state changed.
 */
public class SimStateParcel extends ApiCall {

    public SimStateParcel(String string) {
        super(string);
    }
}
