/*
 * Carries an int position and a title string for an ApiCall, written int first and read back in
 * the same order.
 */
package com.htc.telecomm.parcel;

import android.os.Parcel;

import com.htc.apputil2.ApiCall;

public class TitledPositionParcel extends ApiCall {

    public int position;
    public String title;

    public TitledPositionParcel(String string) {
        super(string);
    }

    @Override
    public void writeExtra(Parcel dest, int flag) {
        dest.writeInt(position);
        dest.writeString(title);
    }

    @Override
    public void readExtra(Parcel src) {
        // This order must match writeExtra, since the Parcel is read positionally.
        position = src.readInt();
        title = src.readString();
    }
}
