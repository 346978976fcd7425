/*
 * Request object that holds the customization component that created it and an owner id;
 * handleTimeout posts one when the connection timer runs out.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

class RqojCpaConnectionTimeOut extends ServiceRequest._ServiceComponent.Request {
    final SvcpKddiCustomization owner;

    RqojCpaConnectionTimeOut(SvcpKddiCustomization customization, String ownerId) {
        super(ownerId);
        owner = customization;
    }
}
