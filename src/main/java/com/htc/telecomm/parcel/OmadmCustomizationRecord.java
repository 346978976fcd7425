package com.htc.telecomm.parcel;

import com.htc.apputil2.ApiCall;

/**
 * The OMA DM customization changed.
 */
public class OmadmCustomizationRecord extends ApiCall {

    public OmadmCustomizationRecord(String string) {
        super(string);
    }
}
