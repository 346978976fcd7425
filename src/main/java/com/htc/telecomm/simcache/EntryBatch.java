package com.htc.telecomm.simcache;

import com.htc.apputil2.ApiCall;

import java.util.LinkedList;

/**
 * Batch of CacheEntry values that sendImsiBatch sends in one call.
 */
public class EntryBatch extends ApiCall {
public LinkedList entries;

public EntryBatch(String n)
    {
    super(n);
    }
} // End of class
