/*
 * Holds five contact strings and an optional updatedAt timestamp for an ApiCall. writeExtra writes
 * the strings, address first, then a one-entry flag array, then the long only if updatedAt is set.
 * readExtra walks the same sequence so each value lands back in its field.
 */
package com.htc.telecomm.parcel;

import android.os.Parcel;

import com.htc.apputil2.ApiCall;

public class ContactParcelBo extends ApiCall {

    public String key;
    public String name;
    public String email;
    public String phone;
    public String address;
    public Long updatedAt;

    public ContactParcelBo(String string) {
        super(string);
    }

    @Override
    public void writeExtra(Parcel dest, int flag) {
        dest.writeString(address);
        dest.writeString(key);
        dest.writeString(name);
        dest.writeString(email);
        dest.writeString(phone);
        // The flag records whether updatedAt is non-null, so the reader knows whether a long
        // follows.
        boolean[] array = new boolean[1];
        array[0] = updatedAt!=null;
        writeFlags(dest,array);
        if(array[0]) { dest.writeLong(updatedAt); }
    }

    @Override
    public void readExtra(Parcel src) {
        address = src.readString();
        key = src.readString();
        name = src.readString();
        email = src.readString();
        phone = src.readString();
        boolean[] array = new boolean[1];
        readFlags(src,array);
        // When the flag is false, updatedAt is left as it was instead of being set to null.
        if(array[0]) { updatedAt = src.readLong(); }
    }
}
