/*
 * Request that passes its source upward with one primitive quick-boot flag for each of two slots,
 * both false until a caller sets them.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

public class RqojDualSimSlotQuickBoot extends ServiceRequest._ServiceComponent.Request {

    public RqojDualSimSlotQuickBoot(String source) {
        super(source);
    }
    /** Slot 1 state */
    public boolean quickBootSlot1;
    /** Slot 2 state */
    public boolean quickBootSlot2;
}
