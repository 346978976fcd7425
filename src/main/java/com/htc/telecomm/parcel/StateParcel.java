/*
 * Adds pinned and active booleans to ApiCall, with no serialization overrides.
 */
package com.htc.telecomm.parcel;

import com.htc.apputil2.ApiCall;

public class StateParcel extends ApiCall {

    public boolean pinned;
    public boolean active;

    public StateParcel(String string) {
        super(string);
    }
}
