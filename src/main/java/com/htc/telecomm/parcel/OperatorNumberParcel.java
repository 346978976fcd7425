package com.htc.telecomm.parcel;

import com.htc.apputil2.ApiCall;

/**
 * A request of the telecomm service that carries no fields of its own.
 */
public class OperatorNumberParcel extends ApiCall {

    public OperatorNumberParcel(String string) {
        super(string);
    }
}
