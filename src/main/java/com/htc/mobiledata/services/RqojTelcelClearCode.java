/*
 * Fieldless request; its only state is the tag it is built with.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

@SuppressWarnings("unused")
public class RqojTelcelClearCode extends ServiceRequest._ServiceComponent.Request {
    public RqojTelcelClearCode(String tag) {
        super(tag);
    }
    
}
