/*
 * Adds a list of name strings to ApiCall and carries it with writeStringList and readStringList.
 */
package com.htc.telecomm.parcel;

import android.os.Parcel;

import com.htc.apputil2.ApiCall;

import java.util.LinkedList;

public class NameListParcel extends ApiCall {

    public LinkedList names;

    public NameListParcel(String string) {
        super(string);
    }

    @Override
    public void writeExtra(Parcel dest, int flag) {
        dest.writeStringList(names);
    }

    @Override
    public void readExtra(Parcel src) {
        // Each read creates a new list, so earlier contents are discarded rather than merged.
        names = new LinkedList();
        src.readStringList(names);
    }
}
