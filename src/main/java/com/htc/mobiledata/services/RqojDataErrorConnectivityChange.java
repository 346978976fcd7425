/*
 * Fieldless request type whose constructor only hands its source string to the superclass.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

public class RqojDataErrorConnectivityChange extends ServiceRequest._ServiceComponent.Request {

    public RqojDataErrorConnectivityChange(String source) {
        super(source);
    }
}
