/*
 * Fieldless request type that only passes its source to the superclass constructor.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

public class RqojDataErrLocalization extends ServiceRequest._ServiceComponent.Request {

    public RqojDataErrLocalization(String source) {
        super(source);
    }
}
