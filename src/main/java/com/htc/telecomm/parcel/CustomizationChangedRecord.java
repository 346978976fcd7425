/*
 * A bare ApiCall subclass; receivers tell the event by its class alone.
 */
package com.htc.telecomm.parcel;

import com.htc.apputil2.ApiCall;

/**
 * The carrier customization changed.
 */
public class CustomizationChangedRecord extends ApiCall {

    public CustomizationChangedRecord(String string) {
        super(string);
    }
}
