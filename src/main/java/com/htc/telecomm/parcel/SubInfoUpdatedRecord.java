package com.htc.telecomm.parcel;

/**
 * The subscription records were updated.
 */
public class SubInfoUpdatedRecord extends SubIdUpdateParcel {

    public SubInfoUpdatedRecord(String string) {
        super(string);
    }
}
