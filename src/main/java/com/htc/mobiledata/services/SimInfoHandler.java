/*
 * Routes message code 1 to simInfo.handleRequest, passing msg.obj as the request, but only while
 * simInfo has a worker; other codes are ignored.
 */
package com.htc.mobiledata.services;

import android.os.Handler;
import android.os.Message;

import com.htc.apputil.ServiceRequest;

class SimInfoHandler extends Handler {
    /**
     * Must be set before any message arrives.
     */
    SvcpHtcSimInfo simInfo;

    @Override
    public void handleMessage(Message msg) {
        StringBuilder sb = new StringBuilder();
        switch (msg.what) {
            case 1:
                if (null != simInfo.getWorker()) {
                    simInfo.handleRequest((ServiceRequest._ServiceComponent.Request) msg.obj);
                }
                break;
            default:
                break;
        }
    }
}
