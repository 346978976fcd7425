/*
 * Adds an integer code and level plus a label string to ApiCall. They are written as two ints and
 * then the string, and readExtra reads them in the same sequence.
 */
package com.htc.telecomm.parcel;

import android.os.Parcel;

import com.htc.apputil2.ApiCall;

public class CodeLabelParcel extends ApiCall {

    public int code;
    public int level;
    public String label;

    public CodeLabelParcel(String string) {
        super(string);
    }

    @Override
    public void writeExtra(Parcel dest, int flag) {
        dest.writeInt(code);
        dest.writeInt(level);
        dest.writeString(label);
    }

    @Override
    public void readExtra(Parcel src) {
        // The order must stay code, level, label to match writeExtra, since both ints are read by
        // position alone.
        code = src.readInt();
        level = src.readInt();
        label = src.readString();
    }
}
