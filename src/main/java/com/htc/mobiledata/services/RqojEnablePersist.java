package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

/**
 * Request to enable or disable persist
 */
public class RqojEnablePersist extends ServiceRequest._ServiceComponent.Request {

    /** Constructor for enable persist request */
    public RqojEnablePersist(String source, boolean enabled) {
        super(source);
        this.enabled = enabled;
    }

    /**
     * This field is package-private, and its true initializer is always overwritten by the
     * constructor argument.
     */
    boolean enabled = true;
}
