/*
 * Adds one text string to ApiCall, with no serialization overrides.
 */
package com.htc.telecomm.parcel;

import com.htc.apputil2.ApiCall;

public class TextParcel extends ApiCall {

    public String text;

    public TextParcel(String string) {
        super(string);
    }
}
