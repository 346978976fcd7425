/*
 * Request that passes its source to the superclass and carries a provider URI string, null until
 * assigned.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

public class RqojContentProviderUpdate extends ServiceRequest._ServiceComponent.Request {
    public RqojContentProviderUpdate(String source) {
        super(source);
    }

    public String providerUri;

}
