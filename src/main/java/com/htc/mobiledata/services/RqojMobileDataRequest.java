package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

/**
 * Mobile data request
 */
public class RqojMobileDataRequest extends ServiceRequest._ServiceComponent.Request {
    /**
     * Constructor for mobile data request
     * @param source - source component
     */
    public RqojMobileDataRequest(String source) {
        // Each DataUsageEntry slot stays null until assigned, so a request may fill any subset of
        // the three.
        super(source);
    }
    
    /** Primary setting data usage entry */
    public DataUsageEntry primarySetting;
    /** Secondary setting data usage entry */
    public DataUsageEntry secondarySetting;
    /** Tertiary setting data usage entry */
    public DataUsageEntry tertiarySetting;
}
