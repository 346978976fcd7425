/*
 * Request object that binds a SvcpPhoneState owner to a received Intent, an index and a receivedAt
 * time; the constructor sets only name and owner.
 */
package com.htc.mobiledata.services;

import android.content.Intent;

import com.htc.apputil.ServiceRequest;

class RqojPhoneServiceStateIntent extends ServiceRequest._ServiceComponent.Request {

    RqojPhoneServiceStateIntent(SvcpPhoneState svcpPhnSt, String name) {
        super(name);
        owner = svcpPhnSt;
    }

    final SvcpPhoneState owner;

    Intent intent;
    long index;
    Long receivedAt;
}
