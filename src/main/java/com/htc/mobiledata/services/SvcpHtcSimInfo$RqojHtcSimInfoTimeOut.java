package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;

import java.util.LinkedList;

/**
 * The timeout of one "getAllIMSI" read, with the requests and read number it answers.
 */
class SvcpHtcSimInfo$RqojHtcSimInfoTimeOut extends ServiceRequest._ServiceComponent.Request {
    final SvcpHtcSimInfo owner;
    ServiceRequest._ServiceComponent.Request source;
    LinkedList<RqojSimQueryAllImsi> pending;
    int waitCount;
    long timestamp;

    SvcpHtcSimInfo$RqojHtcSimInfoTimeOut(SvcpHtcSimInfo simInfo, String tag) {
        super(tag);
        owner = simInfo;
    }
}
