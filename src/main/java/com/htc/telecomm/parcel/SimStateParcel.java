package com.htc.telecomm.parcel;

/**
 * The SIM state changed.
 */
public class SimStateParcel extends SimStateChangedParcel {

    public SimStateParcel(String string) {
        super(string);
    }
}
