/*
 * Describes a reflective subscription to radio off-or-unavailable events on the internal RIL
 * class. It uses the handler, int, object registration and a handler-only unregistration, and maps
 * each event to a radio unavailable parcel.
 */
package com.htc.telecomm.registrant;

import android.os.Bundle;
import android.os.Handler;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.ReflectionUtil;
import com.htc.telecomm.parcel.RadioUnavailableParcel;

import java.util.LinkedList;

public class OffOrNotAvailableRegistrant extends RegistrantEvent {
    @Override
    public Class getTargetClass() {
        ReflectionUtil utility = new ReflectionUtil(null, null);
        Class target = utility.loadClass("com.android.internal.telephony.RIL");
        return target;
    }

    @Override
    public String buildPathSegment(boolean register, LinkedList params) {
        String methodName;
        if (register) {
            methodName = "registerForOffOrNotAvailable";
            params.add(Handler.class);
            params.add(int.class);
            params.add(Object.class);
        } else {
            methodName = "unregisterForOffOrNotAvailable";
            params.add(Handler.class);
        }
        return methodName;
    }

    /**
     * The bundle is not read; each event yields exactly one RadioUnavailableParcel tagged with the
     * registrant tag.
     */
    @Override
    public ApiCall[] getRequests(Long timestamp, Bundle params, StringBuilder trace) {
        ApiCall[] values = new ApiCall[1];
        RadioUnavailableParcel parcel = new RadioUnavailableParcel(getRegistrantTag());
        values[0] = parcel;
        return values;
    }
}
