/*
 * Fieldless request whose protected constructor, callable in-package or by subclasses, passes a
 * null source.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

public class NewRqojDataTestOne extends ServiceRequest._ServiceComponent.Request {
    
    protected NewRqojDataTestOne() {
        super((String) null);
    }
}
