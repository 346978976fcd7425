/*
 * Request that passes its source upward and carries three boxed Boolean flags, each null until
 * set, so an unset flag differs from false.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

public class RqojDataSummaryConfigChange extends ServiceRequest._ServiceComponent.Request {

    public RqojDataSummaryConfigChange(String source) {
        super(source);
    }
    public Boolean             summaryEnabled;
    public Boolean             warningEnabled;
    public Boolean             detailEnabled;
}
