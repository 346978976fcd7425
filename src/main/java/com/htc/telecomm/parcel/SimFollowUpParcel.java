package com.htc.telecomm.parcel;

import com.htc.telecomm.message.DeleteGutiParcel;

/**
 * Another SIM came while the radio was forced off: PcoSimService has the phone delete the GUTI.
 */
public class SimFollowUpParcel extends DeleteGutiParcel {

    public SimFollowUpParcel(String string) {
        super(string);
    }
}
