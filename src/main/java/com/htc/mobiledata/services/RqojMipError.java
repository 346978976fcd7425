/*
 * Fieldless request type that only passes its source to the superclass.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

public class RqojMipError extends ServiceRequest._ServiceComponent.Request {

    public RqojMipError(String source) {
        super(source);
    }
}
