package com.htc.telecomm.parcel;

import com.htc.apputil2.ApiCall;

/**
 * The precise call state changed.
 */
public class PreciseCallStateRecord extends ApiCall {

    public PreciseCallStateRecord(String string) {
        super(string);
    }
}
