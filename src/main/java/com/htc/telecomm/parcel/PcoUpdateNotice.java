package com.htc.telecomm.parcel;

/**
 * Tells of a PCO packet taken by the POA state machine; enabled when it asks for a lookup, which
 * PcoSimService sends once the SIM allows it (else a parked lookup is dropped).
 */
public class PcoUpdateNotice extends FlagParcel {

    public PcoUpdateNotice(String string) {
        super(string);
    }
}
