package com.htc.telecomm.parcel;

import com.htc.apputil2.ApiCall;

/**
 * Tells of a PCO packet taken by the POA state machine, and whether it asks for a lookup.
 */
public class PcoUpdateNotice extends ApiCall {
    public boolean withLookup;

    public PcoUpdateNotice(String string) {
        super(string);
    }
}
