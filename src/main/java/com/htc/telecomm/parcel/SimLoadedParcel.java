package com.htc.telecomm.parcel;

/**
 * The SIM loaded: PcoRadioTask checks whether it is another SIM.
 */
public class SimLoadedParcel extends SimChangeParcel {

    public SimLoadedParcel(String string) {
        super(string);
    }
}
