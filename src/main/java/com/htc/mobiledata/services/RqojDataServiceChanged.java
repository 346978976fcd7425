/*
 * Fieldless request built only through a protected constructor, which passes a null source upward.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

public class RqojDataServiceChanged extends ServiceRequest._ServiceComponent.Request {
    
    protected RqojDataServiceChanged() {
        super((String) null);
    }
}
