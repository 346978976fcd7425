/*
 * A fieldless ApiCall: its class alone marks the change, and ApiCall gets the string.
 */
package com.htc.telecomm.parcel;

import com.htc.apputil2.ApiCall;

/**
 * The radio technology changed.
 */
public class RadioTechnologyParcel extends ApiCall {

    public RadioTechnologyParcel(String string) {
        super(string);
    }
}
