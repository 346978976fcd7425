/*
 * Adds no fields to RedeliverParcel; the class alone marks the event.
 */
package com.htc.telecomm.parcel;

import com.htc.telecomm.message.RedeliverParcel;

/**
 * Airplane mode changed.
 */
public class AirplaneModeRecord extends RedeliverParcel {

    public AirplaneModeRecord(String string) {
        super(string);
    }
}
