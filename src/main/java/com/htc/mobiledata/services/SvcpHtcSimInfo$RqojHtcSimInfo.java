package com.htc.mobiledata.services;

import android.os.Bundle;

import com.htc.apputil.ServiceRequest;

import java.util.LinkedList;

/**
 * The answer of one "getAllIMSI" read: its extras, and the requests and read number it answers.
 */
class SvcpHtcSimInfo$RqojHtcSimInfo extends ServiceRequest._ServiceComponent.Request {
    final SvcpHtcSimInfo owner;
    ServiceRequest._ServiceComponent.Request request;
    LinkedList<RqojSimQueryAllImsi> pending;
    int waitCount;
    long timestamp;
    Bundle extras;

    SvcpHtcSimInfo$RqojHtcSimInfo(SvcpHtcSimInfo simInfo, String tag) {
        super(tag);
        owner = simInfo;
    }
}
