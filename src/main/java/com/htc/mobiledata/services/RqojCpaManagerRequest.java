/*
 * Fieldless request type that only passes its source to the superclass constructor.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

public class RqojCpaManagerRequest extends ServiceRequest._ServiceComponent.Request {

    public RqojCpaManagerRequest(String source) {
        super(source);
    }
}
