/*
 * Fieldless request built from a tag, carrying no other data.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

/**
 * update omadm customization
 */
@SuppressWarnings("unused")
public class RqojUpdateOmadmCustomization extends ServiceRequest._ServiceComponent.Request {
    public RqojUpdateOmadmCustomization(String tag) {
        super(tag);
    }
}
