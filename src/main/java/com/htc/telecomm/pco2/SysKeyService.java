/*
 * Accepts KeyEventParcel requests and forwards each one's extras to a "dispatchKeyEvent" command
 * started through PhoneServiceInfo, storing the returned value as the request's error. Scheduling
 * uses the owning TelecommClient's alternate dispatcher, or none when there is no owner.
 */
package com.htc.telecomm.pco2;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.ServiceLink;
import com.htc.apputil2.cmd.CommandActivity;
import com.htc.apputil2.cmd.RequestInfo;
import com.htc.apputil2.cmd.ServiceBase;
import com.htc.telecomm.parcel.KeyEventParcel;

public class SysKeyService extends ServiceBase {
    private static Class<?>[] serviceClasses = new Class<?>[]{KeyEventParcel.class};

    @Override
    public String describe() {
        return "TcScSysKy";
    }

    @Override
    public Class<?>[] getOptionalClasses(boolean isMonitoring) {
        // Offers KeyEventParcel only outside monitoring; while monitoring this returns null.
        return !isMonitoring ? serviceClasses : null;
    }

    @Override
    public ServiceLink createScheduler() {
        TelecommClient client = (TelecommClient) getOwner();
        if (client != null) {
            return client.getAlternateDispatcher();
        }
        return null;
    }

    @Override
    public boolean handleRequest(ApiCall call, RequestInfo info) {
        return true;
    }

    @Override
    public boolean postProcess(ApiCall call, RequestInfo info) {
        info.error = CommandActivity.startCommand(getContext(), PhoneServiceInfo.class, "dispatchKeyEvent", call.extras);
        return false;
    }
}
