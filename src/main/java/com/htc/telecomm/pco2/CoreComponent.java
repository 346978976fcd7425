package com.htc.telecomm.pco2;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.cmd.RequestInfo;
import com.htc.apputil2.cmd.ServiceBase;
import com.htc.telecomm.parcel.IccReaction;
import com.htc.telecomm.parcel.PhonePrepareCommand;
import com.htc.telecomm.parcel.PhoneStartCommand;
import com.htc.telecomm.parcel.RefreshRequest;

/**
 * The service's sink of the notices its components post for the rest of the service: it takes
 * each one, so the post succeeds, and logs it.
 */
public class CoreComponent extends ServiceBase {
    private static final Class[] noticeClasses = { PhonePrepareCommand.class, PhoneStartCommand.class, IccReaction.class,
            RefreshRequest.class };

    @Override
    public String describe() {
        return "TcCore";
    }

    @Override
    public Class[] getOptionalClasses(boolean strict) {
        return strict ? null : noticeClasses;
    }

    @Override
    public boolean handleRequest(ApiCall request, RequestInfo info) {
        info.logBuffer.append(" notice ").append(request.getClass().getSimpleName());
        return false;
    }
}
