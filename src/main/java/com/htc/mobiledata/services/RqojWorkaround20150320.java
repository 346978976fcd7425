/*
 * A request that carries only its source name and has no fields of its own.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

public class RqojWorkaround20150320 extends ServiceRequest._ServiceComponent.Request {
    public RqojWorkaround20150320(String source) {
        super(source);
    }
}
