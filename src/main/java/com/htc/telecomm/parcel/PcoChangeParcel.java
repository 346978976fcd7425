package com.htc.telecomm.parcel;

import com.htc.telecomm.message.PcoCheckParcel;

/**
 * The stored PCO record changed: PcoToMdService's check, which tells the mobile-data side.
 */
public class PcoChangeParcel extends PcoCheckParcel {

    public PcoChangeParcel(String string) {
        super(string);
    }
}
