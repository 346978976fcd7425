/*
 * Adds a visibility boolean and a description string to ApiCall, writing the boolean as one byte
 * and then the string.
 */
package com.htc.telecomm.parcel;

import android.os.Parcel;

import com.htc.apputil2.ApiCall;

public class DescribedParcel extends ApiCall {

    public boolean visible;
    public String description;

    public DescribedParcel(String string) {
        super(string);
    }

    @Override
    public void writeExtra(Parcel dest, int flag) {
        // The boolean is encoded as byte 1 or 0, and readExtra treats any nonzero byte as true.
        dest.writeByte((byte)(visible ? 1 : 0));
        dest.writeString(description);
    }

    @Override
    public void readExtra(Parcel src) {
        visible = src.readByte()!=0;
        description = src.readString();
    }
}
