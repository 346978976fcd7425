/*
 * Adds a long value to ApiCall, written and read as a single long in writeExtra and readExtra.
 */
package com.htc.telecomm.parcel;

import android.os.Parcel;

import com.htc.apputil2.ApiCall;

public class LongParcel extends ApiCall {

    public long value;

    public LongParcel(String string) {
        super(string);
    }

    @Override
    public void writeExtra(Parcel dest, int flag) {
        dest.writeLong(value);
    }

    @Override
    public void readExtra(Parcel src) {
        value = src.readLong();
    }
}
