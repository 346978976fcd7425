package com.htc.telecomm.parcel;

import com.htc.apputil2.ApiCall;

/**
 * Asks for the EAS network to be brought up (enabled) or released.
 */
public class NetRequestParcel extends ApiCall {
    public boolean enabled;

    public NetRequestParcel(String string) {
        super(string);
    }
}
