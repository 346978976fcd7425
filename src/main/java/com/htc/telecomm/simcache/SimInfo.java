package com.htc.telecomm.simcache;

/**
 * Plain holder; boxed fields stay null until set.
 */
public class SimInfo {
public Boolean valid;
public long timestamp;
public Integer simCount;
public String slot1GsmImsi; 
public String slot1CdmaImsi; 
public String slot2GsmImsi;
public String slot2CdmaImsi;

public String iccIdSlot1;
public String iccIdSlot2;
}
