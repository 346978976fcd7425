/*
 * Request that passes its source upward and carries a boxed onOffState, which stays null until a
 * caller assigns it.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

public class RqojCpaManagerOnOff extends ServiceRequest._ServiceComponent.Request {

    public RqojCpaManagerOnOff(String source) {
        super(source);
    }

    /**
     * On off state.
     */
    public Integer onOffState;
}
