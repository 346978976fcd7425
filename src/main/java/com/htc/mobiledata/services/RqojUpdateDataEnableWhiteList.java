/*
 * Request with no payload fields, constructed only from a tag string.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

/**
 * update data enable white list
 */
@SuppressWarnings("unused")
public class RqojUpdateDataEnableWhiteList extends ServiceRequest._ServiceComponent.Request {
    public RqojUpdateDataEnableWhiteList(String tag) {
        super(tag);
    }
    
}
