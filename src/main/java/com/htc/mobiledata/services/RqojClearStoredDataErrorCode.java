/*
 * Fieldless request type whose constructor only hands its source string to the superclass.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

public class RqojClearStoredDataErrorCode extends ServiceRequest._ServiceComponent.Request {

    public RqojClearStoredDataErrorCode(String source) {
        super(source);
    }
}
