package com.htc.telecomm.simcache;

import com.htc.telecomm.pco.CommandCode;

/**
 * One IMSI record; sendImsiBatch always leaves subId null.
 */
public  class CacheEntry {
    public CommandCode key;
    public String imsi;
    public long timestamp;
    public Long subId;
} // End of class
