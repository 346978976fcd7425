/*
 * Reacts to a phone-type change by posting follow-up requests to PhoneTypeComponent. The first and
 * last are always posted, and a data-setting notice is posted in between for certain host codes.
 * Their names extend the incoming request's name with "1.", "2." and "3.", so a request named "X"
 * yields "X1.", "X2." and "X3.". onFinished resumes and detaches the component.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;
import com.htc.apputil.WorkRequest;
import com.htc.mobiledata.MobileDataFeatures;

class PhoneTypeChangeTask extends WorkRequest {


    final PhoneTypeComponent component;

    PhoneTypeChangeTask(PhoneTypeComponent comp) {
        super();
        component = comp;
    }

    @Override
    public Object execute(WorkRequest task) {
        MdServiceComponent service = component.getService();
        boolean force = false;
        int code = 0;
        StringBuilder msg = new StringBuilder();
        if (component.isLoggingEnabled() || ServiceRequest._ServiceComponent.isVerbose())
            force = true;
        if (service != null) {
            // Without a service the code stays 0, so only the first and last requests are posted.
            code = service.notifyHost();
        }
        msg.append("change ");
        msg.append(code);
        RqojServiceStateChanged cmd = new RqojServiceStateChanged(new StringBuilder().append(result.getName()).append("1.").toString());
        component.post(cmd);

        // Only host codes 10, 85 and 98 on Lollipop or later add the RqojDataSettingNotify
        // request, with slot3Enabled set.
        switch (code) {
            case 10:
            case 85:
            case 98: {
                if (MobileDataFeatures.isLollipopOrLater()) {
                    RqojDataSettingNotify cmd2 = new RqojDataSettingNotify(new StringBuilder().append(result.getName()).append("2.").toString());
                    cmd2.slot3Enabled = true;
                    component.post(cmd2);

                }
                break;
            }
            default:
                break;
        }
        RqojDataErrPhoneChanged cmd4 = new RqojDataErrPhoneChanged(new StringBuilder().append(result.getName()).append("3.").toString());
        component.post(cmd4);

        if ((msg != null) && force) {
            component.logDebug(result, msg.toString(), (Throwable) null);
        }
        // No result value is produced; onFinished does no further work with one.
        return null;
    }

    @Override
    public void onFinished(boolean cancelled) {
        component.resume();
        component.detach();
    }
}
