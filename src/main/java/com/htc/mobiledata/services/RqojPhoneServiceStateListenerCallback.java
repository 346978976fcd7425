/*
 * Request object that binds a SvcpPhoneState owner to a ServiceState reported for a subscription
 * id and a calledAt time; the constructor sets only name and owner.
 */
package com.htc.mobiledata.services;

import android.telephony.ServiceState;

import com.htc.apputil.ServiceRequest;

class RqojPhoneServiceStateListenerCallback extends ServiceRequest._ServiceComponent.Request {

    RqojPhoneServiceStateListenerCallback(SvcpPhoneState svcpPhnSt, String name) {
        super(name);
        owner = svcpPhnSt;
    }

    final SvcpPhoneState owner;

    Long subId;
    ServiceState serviceState;
    Long calledAt;
}
