package com.htc.telecomm.parcel;

/**
 * The DNS cache was cleared.
 */
public class ClearDnsCacheRecord extends DnsUpdateParcel {

    public ClearDnsCacheRecord(String string) {
        super(string);
    }
}
