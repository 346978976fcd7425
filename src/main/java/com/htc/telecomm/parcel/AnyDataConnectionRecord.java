package com.htc.telecomm.parcel;

import com.htc.apputil2.ApiCall;

/**
 * A data connection changed state; its values are in the extras.
 */
public class AnyDataConnectionRecord extends ApiCall {

    public AnyDataConnectionRecord(String string) {
        super(string);
    }
}
