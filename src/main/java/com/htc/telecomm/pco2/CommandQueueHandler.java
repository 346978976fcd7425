/*
 * Unwraps and resubmits commands carried in an ItemParcel. handleRequest accepts a request only
 * when it has neither an alternate nor a fallback, and postProcess then submits the wrapped item
 * and clears info.enabled.
 */
package com.htc.telecomm.pco2;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.ServiceLink;
import com.htc.apputil2.cmd.RequestInfo;
import com.htc.apputil2.cmd.ServiceBase;
import com.htc.telecomm.parcel.ItemParcel;

public class CommandQueueHandler extends ServiceBase {

    @Override
    public String describe() {
        return "TcScCmdQue";
    }

    private static Class[] commandClasses = {
            ItemParcel.class
    };

    @Override public Class[] getOptionalClasses(boolean isDependency) {
        // Only ItemParcel is offered, and only for non-dependency lookups; dependency lookups get
        // null.
        return isDependency ? null : commandClasses;
    }

    @Override public ServiceLink createScheduler() {
        TelecommClient owner = (TelecommClient) getOwner();
        return owner != null ? owner.getAlternateDispatcher() : null;
    }

    @Override public boolean isActive() {
        return false;
    }

    @Override public boolean handleRequest(ApiCall request, RequestInfo info) {
        return request.getAlternate() == null && request.getFallback() == null;
    }

    @Override public boolean postProcess(ApiCall request, RequestInfo info) {
        // Casts without a type check, so any request other than an ItemParcel throws
        // ClassCastException here.
        ApiCall command = ((ItemParcel) request).item;
        submit(command);
        info.enabled = false;
        return false;
    }
}
