/*
 * Adds one boolean, locked, to ApiCall and carries it as a single byte, 1 or 0.
 */
package com.htc.telecomm.parcel;

import android.os.Parcel;

import com.htc.apputil2.ApiCall;

public class LockParcel extends ApiCall {

    public boolean locked;

    public LockParcel(String string) {
        super(string);
    }

    @Override
    public void writeExtra(Parcel dest, int flag) {
        dest.writeByte((byte)(locked ? 1 : 0));
    }

    @Override
    public void readExtra(Parcel src) {
        // Any nonzero byte reads back as true.
        locked = src.readByte()!=0;
    }
}
