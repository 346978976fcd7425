package com.htc.telecomm.simcache;

/**
 * Snapshot sent to each query; changedFlags is null when answered from cache or on timeout.
 */
public class ImsiSnapshot {
public String[] cachedImsis;
public String[] newImsis;
public boolean[] changedFlags;
public long timestamp;
}
