package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

/**
 * Request results of the MIIT data enable warning
 */
public class RqojMiitDataEnableWarningResult extends ServiceRequest._ServiceComponent.Request {
    /**
     * Constructor for request results
     * @param source - source component
     */
    public RqojMiitDataEnableWarningResult(String source) {
        // Unlike the boot warning result, this type carries no message or extras.
        super(source);
    }
}
