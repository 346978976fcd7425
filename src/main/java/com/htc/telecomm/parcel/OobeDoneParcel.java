package com.htc.telecomm.parcel;

/**
 * The out-of-box setup finished.
 */
public class OobeDoneParcel extends BootResetCommand {

    public OobeDoneParcel(String string) {
        super(string);
    }
}
