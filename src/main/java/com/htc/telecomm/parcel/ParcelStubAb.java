/*
 * Subclasses ApiCall with no fields, only passing its constructor string to super.
 */
package com.htc.telecomm.parcel;

import com.htc.apputil2.ApiCall;

public class ParcelStubAb extends ApiCall {

    public ParcelStubAb(String string) {
        super(string);
    }
}
