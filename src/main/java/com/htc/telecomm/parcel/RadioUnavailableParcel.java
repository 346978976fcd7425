package com.htc.telecomm.parcel;

import com.htc.apputil2.ApiCall;

/**
 * The radio went off or became unavailable.
 */
public class RadioUnavailableParcel extends ApiCall {

    public RadioUnavailableParcel(String string) {
        super(string);
    }
}
