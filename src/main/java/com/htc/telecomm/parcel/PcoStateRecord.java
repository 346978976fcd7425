package com.htc.telecomm.parcel;

import android.os.Parcel;

/**
 * The PCO value a PCO_STATE_CHANGED update carries, the count PcoUnsolicitedHandler switches on.
 */
public class PcoStateRecord extends CountParcel {

    public PcoStateRecord(String string) {
        super(string);
    }

    @Override
    public void writeExtra(Parcel dest, int flag) {
        dest.writeInt(count);
    }

    @Override
    public void readExtra(Parcel src) {
        count = src.readInt();
    }
}
