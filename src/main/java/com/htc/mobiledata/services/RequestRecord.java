/*
 * Pairs a request with the SystemClock.elapsedRealtime reading taken when the record is created.
 * That clock is monotonic and keeps counting during deep sleep.
 */
package com.htc.mobiledata.services;

import android.os.SystemClock;

import com.htc.apputil.ServiceRequest;

class RequestRecord {
    private long startTime;
    ServiceRequest._ServiceComponent.Request request;

    RequestRecord(final ServiceRequest._ServiceComponent.Request request) {
        this.request = request;
        this.startTime = SystemClock.elapsedRealtime();
    }
}
