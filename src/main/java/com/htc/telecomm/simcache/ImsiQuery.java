package com.htc.telecomm.simcache;

import android.os.Parcel;

import com.htc.apputil2.ApiCall;

public class ImsiQuery extends ApiCall {
public long timeMs;

public ImsiQuery(String n)
    {
    super(n);
    }

/**
 * Only timeMs crosses the parcel; readExtra must read back this single long.
 */
@Override
public void writeExtra(Parcel out, int flags)
    {
    out.writeLong(timeMs);
    }

@Override
public void readExtra(Parcel in)
    {
    timeMs = in.readLong();
    }
} // End of class
