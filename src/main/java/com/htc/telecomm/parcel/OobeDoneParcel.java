package com.htc.telecomm.parcel;

import com.htc.apputil2.ApiCall;

/**
 * The out-of-box setup finished.
 */
public class OobeDoneParcel extends ApiCall {

    public OobeDoneParcel(String string) {
        super(string);
    }
}
