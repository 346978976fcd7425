package com.htc.telecomm.simcache;

import android.os.Parcel;

import com.htc.apputil2.ApiCall;

public  class CacheQuery extends ApiCall {
    public long timeMs;
    public boolean loaded;
    public boolean expired;

    public CacheQuery(String n) { super(n); }

    @Override
    public void writeExtra(Parcel out, int flags)
        {
        // Field order here must match readExtra exactly, or every later value is read misaligned.
        out.writeLong(timeMs);
        // Each boolean takes one byte; any nonzero byte reads back as true.
        out.writeByte(loaded ? (byte)1 : (byte)0);
        out.writeByte(expired ? (byte)1 : (byte)0);
        }

    @Override
    public void readExtra(Parcel in)
        {
        timeMs = in.readLong();
        loaded = in.readByte() != 0;
        expired = in.readByte() != 0;
        }
} // End of class
