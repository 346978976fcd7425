package com.htc.telecomm.parcel;

import com.htc.apputil2.ApiCall;

/**
 * A request of the telecomm service that carries no fields of its own.
 */
public class RenewRequest extends ApiCall {

    public RenewRequest(String string) {
        super(string);
    }
}
