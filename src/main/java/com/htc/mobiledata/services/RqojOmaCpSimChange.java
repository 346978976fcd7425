/*
 * Fieldless request type whose constructor only hands its source to the superclass.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

public class RqojOmaCpSimChange extends ServiceRequest._ServiceComponent.Request {

    public RqojOmaCpSimChange(String source) {
        super(source);
    }
}
