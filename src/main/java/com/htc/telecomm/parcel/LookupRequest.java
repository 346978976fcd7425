package com.htc.telecomm.parcel;

import com.htc.apputil2.ApiCall;

/**
 * The EAS order lookup: the stored POA state, the device id, the PCO text and the request key.
 */
public class LookupRequest extends ApiCall {
    public String state;
    public String subState;
    public String detail;
    public String deviceId;
    public String text;
    public String key;

    public LookupRequest(String string) {
        super(string);
    }
}
