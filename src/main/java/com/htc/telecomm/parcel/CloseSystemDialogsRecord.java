package com.htc.telecomm.parcel;

import com.htc.apputil2.ApiCall;

/**
 * System dialogs are to close.
 */
public class CloseSystemDialogsRecord extends ApiCall {

    public CloseSystemDialogsRecord(String string) {
        super(string);
    }
}
