/*
 * Adds nullable width and height Integers to ApiCall. Both presence flags are written first as one
 * array, followed by only the ints that are present.
 */
package com.htc.telecomm.parcel;

import android.os.Parcel;

import com.htc.apputil2.ApiCall;

public class SizeParcel extends ApiCall {

    public Integer width;
    public Integer height;

    public SizeParcel(String string) {
        super(string);
    }

    @Override
    public void writeExtra(Parcel dest, int flag) {
        boolean[] array = new boolean[2];
        array[0] = width!=null;
        array[1] = height!=null;
        writeFlags(dest,array);
        // For example, a null width and a height of 5 write the flags false,true and then just 5,
        // so the reader consumes exactly one int.
        if(array[0]) { dest.writeInt(width); }
        if(array[1]) { dest.writeInt(height); }
    }

    @Override
    public void readExtra(Parcel src) {
        boolean[] array = new boolean[2];
        readFlags(src,array);
        // Each missing value keeps its previous field value rather than becoming null.
        if(array[0]) { width = src.readInt(); }
        if(array[1]) { height = src.readInt(); }
    }
}
