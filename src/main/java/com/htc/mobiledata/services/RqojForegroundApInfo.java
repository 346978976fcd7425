/*
 * Request that passes its source upward and carries a package name string, which stays null until
 * it is assigned.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

public class RqojForegroundApInfo extends ServiceRequest._ServiceComponent.Request {

    public RqojForegroundApInfo(String source) {
        super(source);
    }

    /**
     * Foreground application.
     */
    public String packageName;
}
