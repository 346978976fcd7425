package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

/**
 * Notification of a multi-slot SIM change.
 */
public class RqojMultiSlotSimChange extends ServiceRequest._ServiceComponent.Request {

    public RqojMultiSlotSimChange(String source) {
        // simReady is boxed, so null means readiness was not reported, which is distinct from
        // false.
        super(source);
    }
    /** SIM ready state */
    public Boolean simReady;
}
