package com.htc.apputil;

/**
 * A broadcast request bound to the given component type
 */
public class ServiceRequest$_ServiceComponent$BootUpRequest extends ServiceRequest$_ServiceComponent$Request {

    ServiceRequest$_ServiceComponent$BootUpRequest(String name, Class compType) {
        super(name);

        // A set requestClass makes getUid return null, so deliver takes the broadcast branch.
        this.requestClass = compType;
        this.broadcast = true;
    }

}
