package com.htc.mobiledata.services;

import android.os.Bundle;

import com.htc.apputil.ServiceRequest;

/**
 * Request results while checking whether data access should be blocked or not
 */
public class RqojBlockDataConfirmResult extends ServiceRequest._ServiceComponent.Request {
    /**
     * Constructor for request results
     * @param source - source component
     */
    public RqojBlockDataConfirmResult(String source) {
        // extras and message both start null and stay null until assigned, so a result may carry
        // neither.
        super(source);
    }
    
    /** Extra data */
    public Bundle extras;
    /** Message */
    public String message;
}
