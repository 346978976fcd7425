package com.htc.mobiledata.services;

import android.os.Bundle;

import com.htc.apputil.ServiceRequest;

/**
 * Request results of the boot warning
 */
public class RqojBootWarningResult extends ServiceRequest._ServiceComponent.Request {
    /**
     * Constructor for request results
     * @param source - source component
     */
    public RqojBootWarningResult(String source) {
        // message and extras both start null, so a consumer may receive a result with neither
        // filled.
        super(source);
    }
    
    /** Message */
    public String message;
    /** Extra data */
    public Bundle extras;
}
