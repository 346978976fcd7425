/*
 * Adds a nullable Integer quota to ApiCall, written as a one-entry presence flag and then the int
 * only if the quota is set.
 */
package com.htc.telecomm.parcel;

import android.os.Parcel;

import com.htc.apputil2.ApiCall;

public class QuotaParcel extends ApiCall {

    public Integer quota;

    public QuotaParcel(String string) {
        super(string);
    }

    @Override
    public void writeExtra(Parcel dest, int flag) {
        boolean[] array = new boolean[1];
        array[0] = quota!=null;
        writeFlags(dest,array);
        // Writing the int only after the flag avoids unboxing null; a null quota writes just the
        // flag.
        if(array[0]) { dest.writeInt(quota); }
    }

    @Override
    public void readExtra(Parcel src) {
        boolean[] array = new boolean[1];
        readFlags(src,array);
        // With the flag false, quota is left unchanged rather than reset to null.
        if(array[0]) { quota = src.readInt(); }
    }
}
