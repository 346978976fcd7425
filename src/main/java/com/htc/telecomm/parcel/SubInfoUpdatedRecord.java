package com.htc.telecomm.parcel;

import com.htc.apputil2.ApiCall;

/**
 * The subscription records were updated.
 */
public class SubInfoUpdatedRecord extends ApiCall {

    public SubInfoUpdatedRecord(String string) {
        super(string);
    }
}
