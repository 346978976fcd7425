/*
 * Request that passes its source upward with a content type string, null until set, and a
 * primitive install flag that defaults to false.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

public class RqojOmaCPintent extends ServiceRequest._ServiceComponent.Request {

    public RqojOmaCPintent(String source) {
        super(source);
    }

    /**
     * Content type.
     */
    public String contentType;
    
    public boolean installFlag;
}
