/*
 * Turns a load callback into a BootQueryCommand named after the triggering call, stamped with the
 * callback's long value and submitted through the service passed in. The args array must hold the
 * service, the call and the request info, in that order.
 */
package com.htc.telecomm.pco2;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.VersionTracker;
import com.htc.apputil2.cmd.RequestInfo;
import com.htc.apputil2.cmd.ServiceBase;
import com.htc.telecomm.parcel.BootQueryCommand;

class BootQueryHandler extends VersionTracker {
    boolean reload;

    @Override
    public void onLoad(final long o, final Object... args) {
        final ServiceBase s = (ServiceBase) args[0];
        final ApiCall op = (ApiCall) args[1];
        final RequestInfo info = (RequestInfo) args[2];

        BootQueryCommand cmd = new BootQueryCommand(op.getName());
        cmd.timestamp = o;
        s.submit(cmd);
    }
}
