package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

/**
 * Notification for an update to the current mobile settings.
 */
public class RqojMobileSettingChanged extends ServiceRequest._ServiceComponent.Request {

    public RqojMobileSettingChanged(String source) {
        // The wrapped request stays null until it is set, so receivers must allow for there being
        // none.
        super(source);
    }
    
    /** The original request */
    public ServiceRequest._ServiceComponent.Request     request;
}
