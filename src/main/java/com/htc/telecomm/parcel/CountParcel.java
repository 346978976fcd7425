/*
 * Adds one public int, count, to ApiCall, with no serialization overrides.
 */
package com.htc.telecomm.parcel;

import com.htc.apputil2.ApiCall;

public class CountParcel extends ApiCall {

    public int count;

    public CountParcel(String string) {
        super(string);
    }
}
