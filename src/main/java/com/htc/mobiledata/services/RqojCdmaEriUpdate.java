/*
 * Fieldless request type that only passes its source to the superclass constructor.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

public class RqojCdmaEriUpdate extends ServiceRequest._ServiceComponent.Request {

    public RqojCdmaEriUpdate(String source) {
        super(source);
    }
}
