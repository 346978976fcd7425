/*
 * Request that carries a record-decode step for its owning component, with an optional originating
 * request and a key value.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

class RqojLoadRecordToDecode extends ServiceRequest._ServiceComponent.Request {

    ServiceRequest._ServiceComponent.Request intentRequest;

    String keyValue;
    final SvcpOmaCP owner;

    RqojLoadRecordToDecode(SvcpOmaCP owner, String name) {
        super(name);
        this.owner = owner;
    }
}
