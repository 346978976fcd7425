/*
 * Adds one public boolean, active, to ApiCall, and overrides neither writeExtra nor readExtra.
 */
package com.htc.telecomm.parcel;

import com.htc.apputil2.ApiCall;

public class ActiveParcel extends ApiCall {

    public boolean active;

    public ActiveParcel(String string) {
        super(string);
    }
}
