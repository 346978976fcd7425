/*
 * Adds one text string to ApiCall, carried as a single string by writeExtra and readExtra.
 */
package com.htc.telecomm.parcel;

import android.os.Parcel;

import com.htc.apputil2.ApiCall;

public class TextOnlyParcel extends ApiCall {

    public TextOnlyParcel(String string) {
        super(string);
    }

    /**
     * The field is declared after the constructor, but it is still written and read by the two
     * methods below.
     */
    public String text;

    @Override
    public void writeExtra(Parcel dest, int flag) {
        dest.writeString(text);
    }

    @Override
    public void readExtra(Parcel src) {
        text = src.readString();
    }
}
