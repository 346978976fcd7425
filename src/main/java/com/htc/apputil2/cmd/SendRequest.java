/*
 * Request naming the remote ids and target that a message intent is built for, with parcel support
 * for its fields.
 */
package com.htc.apputil2.cmd;

import android.os.Parcel;

import com.htc.apputil2.ApiCall;

public class SendRequest extends ApiCall {
    public int    receiverId;
    public int    senderId;
    public String action;
    public String targetPackage;
    public String targetClass2;

    public SendRequest(String strand) {
        super(strand);
    }

    @Override
    public void writeExtra(Parcel out, int flags) {
        // Written in the same order readExtra reads them back; changing one side alone breaks the
        // parcel.
        out.writeInt(receiverId);
        out.writeInt(this.senderId);
        out.writeString(action);
        out.writeString(targetPackage);
        out.writeString(targetClass2);
    }

    @Override
    public void readExtra(Parcel in) {
        this.receiverId = in.readInt();
        this.senderId = in.readInt();
        action = in.readString();
        targetPackage = in.readString();
        targetClass2 = in.readString();
    }

}
