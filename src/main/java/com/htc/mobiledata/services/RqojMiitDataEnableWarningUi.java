package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

/**
 * Request UI for the MIIT data enable warning
 */
public class RqojMiitDataEnableWarningUi extends ServiceRequest._ServiceComponent.Request {
    /**
     * Constructor for data enable warning ui request
     * @param source - source component
     */
    public RqojMiitDataEnableWarningUi(String source) {
        // There is no payload, so this UI request is distinguished only by its type and source.
        super(source);
    }
}
