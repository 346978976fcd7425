package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

/**
 * Request to apply changed roaming customization data; the data rides in the base request's bundle.
 */
public class RqojUpdateRoamingCustomizationData extends ServiceRequest._ServiceComponent.Request {

    public RqojUpdateRoamingCustomizationData(String source) {
        super(source);
    }
}
