/*
 * Request that passes its source upward and carries two primitive flags, cpReady and cpPersisted,
 * which are both false by default.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

public class RqojOmaCpBootUp extends ServiceRequest._ServiceComponent.Request {

    public RqojOmaCpBootUp(String source) {
        super(source);
    }

    public boolean cpReady;
    public boolean cpPersisted;

}
