/*
 * Adds one boolean, enabled, to ApiCall and serializes it as a single byte, 1 for true and 0 for
 * false.
 */
package com.htc.telecomm.parcel;

import android.os.Parcel;

import com.htc.apputil2.ApiCall;

public class FlagParcelAq extends ApiCall {

    public boolean enabled;

    public FlagParcelAq(String string) {
        super(string);
    }

    @Override
    public void writeExtra(Parcel dest, int flag) {
        dest.writeByte((byte)(enabled ? 1 : 0));
    }

    @Override
    public void readExtra(Parcel src) {
        // Any nonzero byte reads back as true.
        enabled = src.readByte()!=0;
    }
}
