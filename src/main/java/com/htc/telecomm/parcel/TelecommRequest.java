package com.htc.telecomm.parcel;

import com.htc.apputil2.ApiCall;

/**
 * The request the mobile-data side sends the telecomm service by class name.
 */
public class TelecommRequest extends ApiCall {

    public TelecommRequest(String string) {
        super(string);
    }
}
