package com.htc.telecomm.parcel;

/**
 * Emergency callback mode was entered or left.
 */
public class EmergencyCallbackModeRecord extends EcmChangedRequest {

    public EmergencyCallbackModeRecord(String string) {
        super(string);
    }
}
