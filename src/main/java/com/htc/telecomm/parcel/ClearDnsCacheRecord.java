package com.htc.telecomm.parcel;

import com.htc.apputil2.ApiCall;

/**
 * The DNS cache was cleared.
 */
public class ClearDnsCacheRecord extends ApiCall {

    public ClearDnsCacheRecord(String string) {
        super(string);
    }
}
