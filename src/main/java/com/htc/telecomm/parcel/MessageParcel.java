/*
 * Carries a message's identifier, owner, body and subject strings, its created and modified longs,
 * and a nullable starred flag for an ApiCall. writeExtra writes identifier, owner, created, body,
 * subject, modified and then one starred byte. readExtra reads them in that same interleaved
 * order.
 */
package com.htc.telecomm.parcel;

import android.os.Parcel;

import com.htc.apputil2.ApiCall;

public class MessageParcel extends ApiCall {

    public long created;
    public long modified;
    public String identifier;
    public String owner;
    public String body;
    public String subject;
    public Boolean starred;

    public MessageParcel(String string) {
        super(string);
    }

    @Override
    public void writeExtra(Parcel dest, int flag) {
        dest.writeString(identifier);
        dest.writeString(owner);
        // The string and long writes are interleaved, so a new field must be added in the same
        // slot in both methods.
        dest.writeLong(created);
        dest.writeString(body);
        dest.writeString(subject);
        dest.writeLong(modified);
        if (starred!=null)
            dest.writeByte((byte)(starred ? 1 : -1)); // 1 = true, -1 = false, 0 = null
        else
            dest.writeByte((byte)0);
    }

    @Override
    public void readExtra(Parcel src) {
        identifier = src.readString();
        owner = src.readString();
        created = src.readLong();
        body = src.readString();
        subject = src.readString();
        modified = src.readLong();
        byte value = src.readByte();
        // A zero byte leaves starred untouched instead of setting it to null; for example, -1
        // gives false and 1 gives true.
        if (value!=0) { starred = value > 0; }
    }
}
