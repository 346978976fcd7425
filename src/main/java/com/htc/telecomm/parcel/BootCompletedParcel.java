package com.htc.telecomm.parcel;

import com.htc.apputil2.ApiCall;

/**
 * The boot completed.
 */
public class BootCompletedParcel extends ApiCall {

    public BootCompletedParcel(String string) {
        super(string);
    }
}
