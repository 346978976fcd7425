package com.htc.telecomm.parcel;

import com.htc.apputil2.ApiCall;

/**
 * A request of the telecomm service that carries no fields of its own.
 */
public class MobileDataRejectParcel extends ApiCall {

    public MobileDataRejectParcel(String string) {
        super(string);
    }
}
