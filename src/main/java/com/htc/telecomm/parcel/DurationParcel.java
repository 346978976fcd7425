/*
 * Adds a long duration to ApiCall and carries it as a single long in writeExtra and readExtra.
 */
package com.htc.telecomm.parcel;

import android.os.Parcel;

import com.htc.apputil2.ApiCall;

public class DurationParcel extends ApiCall {

    /**
     * The field is a primitive, so it is always written, with 0 when it was never set.
     */
    public long duration;

    public DurationParcel(String string) {
        super(string);
    }

    @Override
    public void writeExtra(Parcel dest, int flag) {
        dest.writeLong(duration);
    }

    @Override
    public void readExtra(Parcel src) {
        duration = src.readLong();
    }
}
