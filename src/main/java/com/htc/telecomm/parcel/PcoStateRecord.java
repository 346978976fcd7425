package com.htc.telecomm.parcel;

import android.os.Parcel;

import com.htc.apputil2.ApiCall;

/**
 * The PCO value the modem reported; null when the update carried none.
 */
public class PcoStateRecord extends ApiCall {

    public Integer count;

    public PcoStateRecord(String string) {
        super(string);
    }

    @Override
    public void writeExtra(Parcel dest, int flag) {
        boolean[] array = new boolean[1];
        array[0] = count!=null;
        writeFlags(dest,array);
        if(array[0]) { dest.writeInt(count); }
    }

    @Override
    public void readExtra(Parcel src) {
        boolean[] array = new boolean[1];
        readFlags(src,array);
        if(array[0]) { count = src.readInt(); }
    }
}
