package com.htc.telecomm.parcel;

import com.htc.apputil2.ApiCall;

/**
 * The device finished booting.
 */
public class BootCompletedRecord extends ApiCall {

    public BootCompletedRecord(String string) {
        super(string);
    }
}
