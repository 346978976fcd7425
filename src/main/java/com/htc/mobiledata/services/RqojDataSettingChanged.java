/*
 * Fieldless request type whose constructor only hands its source to the superclass.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

public class RqojDataSettingChanged extends ServiceRequest._ServiceComponent.Request {

    public RqojDataSettingChanged(String source) {
        super(source);
    }
}
