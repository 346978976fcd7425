/*
 * Fieldless request type that only hands the given source string to its superclass constructor.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

public class RqojAirplaneModeSlotReselect extends ServiceRequest._ServiceComponent.Request {

    public RqojAirplaneModeSlotReselect(String source) {
        super(source);
    }
}
