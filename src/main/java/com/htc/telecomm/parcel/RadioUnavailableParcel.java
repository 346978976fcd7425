package com.htc.telecomm.parcel;

/**
 * The radio went off or became unavailable.
 */
public class RadioUnavailableParcel extends SystemServiceState {

    public RadioUnavailableParcel(String string) {
        super(string);
    }
}
