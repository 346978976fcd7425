/*
 * Carries a long timestamp3, a deleted boolean and a list of strings for an ApiCall. writeExtra
 * writes the long, then a byte for deleted, then the string list, and readExtra reads them in that
 * order.
 */
package com.htc.telecomm.parcel;

import android.os.Parcel;

import com.htc.apputil2.ApiCall;

import java.util.LinkedList;

public class ItemsParcel extends ApiCall {

    public boolean deleted;
    public LinkedList items;
    public long timestamp3;

    public ItemsParcel(String string) {
        super(string);
    }

    @Override
    public void writeExtra(Parcel dest, int flag) {
        dest.writeLong(timestamp3);
        dest.writeByte((byte)(deleted ? 1 : 0));
        // The raw list is handed to writeStringList, so its elements need to be strings.
        dest.writeStringList(items);
    }

    @Override
    public void readExtra(Parcel src) {
        timestamp3 = src.readLong();
        deleted = src.readByte()!=0;
        // A fresh list is created on each read, so any list held before is replaced rather than
        // appended to.
        items = new LinkedList();
        src.readStringList(items);
    }
}
