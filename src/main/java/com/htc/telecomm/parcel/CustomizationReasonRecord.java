package com.htc.telecomm.parcel;

import com.htc.apputil2.ApiCall;

/**
 * The reason of a customization change, in the extras.
 */
public class CustomizationReasonRecord extends ApiCall {

    public CustomizationReasonRecord(String string) {
        super(string);
    }
}
