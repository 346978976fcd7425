package com.htc.telecomm.parcel;

import com.htc.apputil2.ApiCall;

/**
 * Emergency callback mode was entered or left.
 */
public class EmergencyCallbackModeRecord extends ApiCall {

    public EmergencyCallbackModeRecord(String string) {
        super(string);
    }
}
