/*
 * Fieldless request type that only passes its source to the superclass constructor.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

public class RqojDataRoamingSimChange extends ServiceRequest._ServiceComponent.Request {

    public RqojDataRoamingSimChange(String source) {
        super(source);
    }
}
