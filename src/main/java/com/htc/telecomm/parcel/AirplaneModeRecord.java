package com.htc.telecomm.parcel;

import com.htc.apputil2.ApiCall;

/**
 * Airplane mode changed.
 */
public class AirplaneModeRecord extends ApiCall {

    public AirplaneModeRecord(String string) {
        super(string);
    }
}
