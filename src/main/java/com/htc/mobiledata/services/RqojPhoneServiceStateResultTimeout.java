/*
 * Timeout request for a SvcpPhoneState owner; handleTimeout creates one named after the timed-out
 * request and posts it through postCallback.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

class RqojPhoneServiceStateResultTimeout extends ServiceRequest._ServiceComponent.Request {

    RqojPhoneServiceStateResultTimeout(SvcpPhoneState svcpPhnSt, String name) {
        super(name);
        owner = svcpPhnSt;
    }

    final SvcpPhoneState owner;
}
