package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

/**
 * Record for housekeeping of SIM-State service requests.
 */
class TimedRequest {
    /**
     * A plain holder. Fields start as null and 0 until callers set them.
     */
    ServiceRequest._ServiceComponent.Request request;
    long queuedAt;
}
