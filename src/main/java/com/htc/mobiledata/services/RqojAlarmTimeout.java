/*
 * Request that passes its source to the superclass and carries a public int timeout, zero until
 * set.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

public class RqojAlarmTimeout extends ServiceRequest._ServiceComponent.Request {

    public RqojAlarmTimeout(String source) {
        super(source);
    }

    public int               timeout;       
}
