/*
 * Expands each incoming command into two follow-up commands on the same service: first a
 * PhonePrepareCommand, then a PhoneStartCommand, both carrying the original name and timestamp.
 * NameListParcel is its only optional class, and it is returned only outside a service start.
 */
package com.htc.telecomm.pco2;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.cmd.RequestInfo;
import com.htc.apputil2.cmd.ServiceBase;
import com.htc.telecomm.parcel.NameListParcel;
import com.htc.telecomm.parcel.PhonePrepareCommand;
import com.htc.telecomm.parcel.PhoneStartCommand;

public class PhoneInit extends ServiceBase {
    private static final Class[] dependencies = {NameListParcel.class};

    @Override
    public String describe() {
        return "TcScPhnInit";
    }

    @Override
    public Class[] getOptionalClasses(boolean forStartService) {
        return forStartService ? null : dependencies;
    }

    @Override
    public boolean handleRequest(final ApiCall command, final RequestInfo opInfo) {
        PhonePrepareCommand cmd = new PhonePrepareCommand(command.getName());
        cmd.timestamp = command.timestamp;
        submit(cmd);

        PhoneStartCommand cmd2 = new PhoneStartCommand(command.getName());
        cmd2.timestamp = command.timestamp;
        submit(cmd2);

        // Returns false after submitting both commands.
        return false;
    }
}
