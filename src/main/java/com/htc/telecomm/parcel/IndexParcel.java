/*
 * Adds an int index to ApiCall, written and read as a single int by writeExtra and readExtra.
 */
package com.htc.telecomm.parcel;

import android.os.Parcel;

import com.htc.apputil2.ApiCall;

public class IndexParcel extends ApiCall {

    public int index;

    public IndexParcel(String string) {
        super(string);
    }

    @Override
    public void writeExtra(Parcel dest, int flag) {
        dest.writeInt(index);
    }

    @Override
    public void readExtra(Parcel src) {
        index = src.readInt();
    }
}
