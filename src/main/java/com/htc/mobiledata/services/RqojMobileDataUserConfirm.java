package com.htc.mobiledata.services;

import android.os.Bundle;

import com.htc.apputil.ServiceRequest;

/**
 * Request for mobile data user confirmation
 */
public class RqojMobileDataUserConfirm extends ServiceRequest._ServiceComponent.Request {
    /**
     * Constructor for mobile data user confirm request
     * @param source - source component
     */
    public RqojMobileDataUserConfirm(String source) {
        // extras starts null, so a confirm request sent without it carries no extra data.
        super(source);
    }
    /** Extra data */
    public Bundle extras;
}
