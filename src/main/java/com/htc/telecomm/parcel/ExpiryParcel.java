/*
 * Adds a nullable expiry Long and kind and token strings to ApiCall, with no serialization
 * overrides.
 */
package com.htc.telecomm.parcel;

import com.htc.apputil2.ApiCall;

public class ExpiryParcel extends ApiCall {

    public Long expiry;
    public String kind;
    public String token;

    public ExpiryParcel(String string) {
        super(string);
    }
}
