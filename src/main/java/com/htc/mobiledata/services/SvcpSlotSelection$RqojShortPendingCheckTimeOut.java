package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

/**
 * Request that handleTimeout posts to its owning component when the short pending check fires.
 */
class SvcpSlotSelection$RqojShortPendingCheckTimeOut extends ServiceRequest._ServiceComponent.Request {
    final SvcpSlotSelection owner;

    SvcpSlotSelection$RqojShortPendingCheckTimeOut(SvcpSlotSelection selection, String ownerId) {
        super(ownerId);
        owner = selection;
    }
}
