/*
 * Fieldless request type that only passes its source to the superclass constructor.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

public class RqojDataErrorDisplay extends ServiceRequest._ServiceComponent.Request {

    public RqojDataErrorDisplay(String source) {
        super(source);
    }
}
