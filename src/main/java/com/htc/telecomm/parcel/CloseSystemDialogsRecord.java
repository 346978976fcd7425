package com.htc.telecomm.parcel;

/**
 * System dialogs are to close.
 */
public class CloseSystemDialogsRecord extends KeyEventParcel {

    public CloseSystemDialogsRecord(String string) {
        super(string);
    }
}
