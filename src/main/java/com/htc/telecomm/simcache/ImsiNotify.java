package com.htc.telecomm.simcache;

import android.os.Parcel;

import com.htc.apputil2.ApiCall;

public class ImsiNotify extends ApiCall {
public Integer simSlot;
public Long expireTime;
public long timeMs;

public ImsiNotify(String n)
    {
    super(n);
    }

@Override
public void writeExtra(Parcel out, int flags)
    {
    out.writeLong(timeMs);
    // Presence flags go before the optional values so readExtra knows which of them follow; keep
    // both orders identical.
    boolean[] safd = {simSlot != null, expireTime != null};
    writeFlags(out, safd);
    if (safd[0])
        out.writeInt(simSlot);
    if (safd[1])
        out.writeLong(expireTime);
    }

@Override
public void readExtra(Parcel in)
    {
    timeMs = in.readLong();
    // Length must equal the two flags that writeExtra writes.
    boolean[] safd = new boolean[2];
    readFlags(in, safd);
    if (safd[0])
        simSlot = in.readInt();
    if (safd[1])
        expireTime = in.readLong();
    }
} // End of class
