/*
 * Adds a nullable Boolean flag to ApiCall, encoded as a two-entry flag array that records presence
 * first and value second.
 */
package com.htc.telecomm.parcel;

import android.os.Parcel;

import com.htc.apputil2.ApiCall;

public class OptionalFlagParcel extends ApiCall {

    public Boolean flag;

    public OptionalFlagParcel(String string) {
        super(string);
    }

    @Override
    public void writeExtra(Parcel dest, int flag) {
        boolean[] array = new boolean[2];
        // The assignment inside the condition stores presence in slot 0. Slot 1 gets the value
        // only when present and otherwise stays false, so null is written as false,false.
        if(array[0] = this.flag!=null) { array[1] = this.flag; }
        writeFlags(dest,array);
    }

    @Override
    public void readExtra(Parcel src) {
        boolean[] array = new boolean[2];
        readFlags(src,array);
        // If the presence slot is false, flag keeps its prior value rather than becoming null.
        if(array[0]) { flag = array[1]; }
    }
}
