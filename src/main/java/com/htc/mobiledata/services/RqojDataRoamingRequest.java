package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

/**
 * Data roaming request
 */
public class RqojDataRoamingRequest extends ServiceRequest._ServiceComponent.Request {
    public RqojDataRoamingRequest(String source) {
        super(source);
    }

    /** SIM slot, null when unspecified */
    public Long slot;
    /** Requested (international) roaming entry */
    public DataUsageEntry info;
    /** Requested domestic roaming entry */
    public DataUsageEntry fallbackInfo;
    /** Phone type, null when unknown */
    public Integer phoneType;
}
