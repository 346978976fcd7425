/*
 * Serves SubIdUpdateParcel requests and the LongArrayStatus monitor for subscription IDs, handing
 * both to a lazily created SimUpdateTask. An update request triggers a load versioned by the
 * call's timestamp. A monitor query reloads at version 0 only when the monitor's validity is still
 * null. postProcess stores its own elapsed time in the request info.
 */
package com.htc.telecomm.pco2;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.ServiceLink;
import com.htc.apputil2.cmd.RequestInfo;
import com.htc.apputil2.cmd.ServiceBase;
import com.htc.telecomm.parcel.SubIdUpdateParcel;
import com.htc.telecomm.status.LongArrayStatus;

public class SimSubIdService extends ServiceBase {
    private static final Class<?>[] defaultClasses = new Class<?>[]{SubIdUpdateParcel.class};
    private static final Class<?>[] cacheOnlyClasses = new Class<?>[]{LongArrayStatus.class};
    private SimUpdateTask subIdHandler;

    @Override
    public String describe() {
        return "TcScSubId";
    }

    @Override
    public Class<?>[] getOptionalClasses(boolean isMonitoring) {
        // Outside monitoring only SubIdUpdateParcel is offered; while monitoring this returns
        // null, and the status type is exposed through getMonitorClasses instead.
        return !isMonitoring ? defaultClasses : null;
    }

    @Override
    public Class<?>[] getMonitorClasses() {
        return cacheOnlyClasses;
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
    public boolean handleRequest(ApiCall call, RequestInfo reqInfo) {
        return true;
    }

    @Override
    public boolean postProcess(ApiCall call, RequestInfo info) {
        long startTime = getElapsed();
        if (this.subIdHandler == null) {
            this.subIdHandler = new SimUpdateTask();
        }
        if (call instanceof LongArrayStatus) {
            // A null validity triggers the reload; TRUE or FALSE leaves the monitor as it is.
            if (((LongArrayStatus) findMonitor(LongArrayStatus.class)).isValid() == null) {
                info.logBuffer.append(" reload ");
                this.subIdHandler.requestLoad(0, this, call, info);
            }
        } else if (call instanceof SubIdUpdateParcel) {
            this.subIdHandler.requestLoad(call.timestamp, this, call, info);
        }
        if (startTime == 0) {
            startTime = 0;
        } else {
            startTime = getElapsed() - startTime;
        }
        info.elapsedMs = startTime;
        return false;
    }
}
