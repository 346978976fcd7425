/*
 * Carries a nullable Boolean status2 and a list of tag strings for an ApiCall. writeExtra writes
 * one tri-state byte for status2 and then the string list, and readExtra reads them back in that
 * order.
 */
package com.htc.telecomm.parcel;

import android.os.Parcel;

import com.htc.apputil2.ApiCall;

import java.util.LinkedList;

public class TagParcel extends ApiCall {

    public Boolean status2;
    public LinkedList tags;

    public TagParcel(String string) {
        super(string);
    }

    @Override
    public void writeExtra(Parcel dest, int flag) {
        if (status2!=null)
            dest.writeByte((byte)(status2 ? 1 : -1)); // 1 = true, -1 = false, 0 = null
        else
            dest.writeByte((byte)0);
        dest.writeStringList(tags);
    }

    @Override
    public void readExtra(Parcel src) {
        byte value = src.readByte();
        // A zero byte leaves status2 as it was instead of setting it to null; a negative byte
        // gives false.
        if (value!=0) { status2 = value > 0; }
        // A new list is created on each read, so previous tags are replaced.
        tags = new LinkedList();
        src.readStringList(tags);
    }

}
