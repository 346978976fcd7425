package com.htc.telecomm.parcel;

import com.htc.telecomm.message.SimNotifyParcel;

/**
 * A SIM event, with the event's own time, at which PcoSimService reloads the SIM.
 */
public class SimEventParcel extends SimNotifyParcel {

    public SimEventParcel(String string) {
        super(string);
    }
}
