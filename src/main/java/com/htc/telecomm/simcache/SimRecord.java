package com.htc.telecomm.simcache;

/**
 * Plain holder; boxed fields default to null, so null means the value was never set.
 */
public class SimRecord
{
    public String msisdn;
    public Integer subId;
    public Long expireTime;
    public String iccId;
    public String operator;
    public Boolean valid;
    public Integer simState;
    public String label;
    public Integer slotIndex;
    public long timestamp;
    public String imsiSource; 
    public String gsmImsi;
    public String cdmaImsi;
    public String imsiHint;
};
