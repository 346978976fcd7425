/*
 * Adds a long value to ApiCall and carries it as one long in writeExtra and readExtra.
 */
package com.htc.telecomm.parcel;

import android.os.Parcel;

import com.htc.apputil2.ApiCall;

public class ValueParcel extends ApiCall {

    /**
     * As a primitive it is always written, with 0 when unset.
     */
    public long value;

    public ValueParcel(String string) {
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
