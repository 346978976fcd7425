/*
 * Carries an int position and a caption string on top of ApiCall. writeExtra writes the int and
 * then the string, and readExtra reads them back in that same order.
 */
package com.htc.telecomm.parcel;

import android.os.Parcel;

import com.htc.apputil2.ApiCall;

public class CaptionParcel extends ApiCall {

    public int position;
    public String caption;

    public CaptionParcel(String string) {
        super(string);
    }

    @Override
    public void writeExtra(Parcel dest, int flag) {
        dest.writeInt(position);
        dest.writeString(caption);
    }

    @Override
    public void readExtra(Parcel src) {
        // Reads must mirror the write order exactly, because a Parcel has no field names; swapping
        // these two would read string data as an int.
        position = src.readInt();
        caption = src.readString();
    }
}
