/*
 * A mutable holder for phone service values tied to one SvcpPhoneState; every field except the
 * owner starts out null.
 */
package com.htc.mobiledata.services;

import android.telephony.ServiceState;

class PhoneStateCache {
    final SvcpPhoneState phoneState;

    Integer state, detail, retryCount;
    ServiceState serviceState;
    Long lastTime, firstTime;

    PhoneStateCache(final SvcpPhoneState owner) {
        this.phoneState = owner;
    }
}
