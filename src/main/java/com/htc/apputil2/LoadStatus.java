package com.htc.apputil2;

/**
 * VersionTracker.getState derives these from its latest and pending versions.
 */
public enum LoadStatus {
    NOT_LOADED,  // version tracker has never loaded
    LOADING,     // version tracker has asked for latest load
    READY,       // version tracker contains latest value
    EXPIRED      // version tracker requests arrive, should load latest
}
