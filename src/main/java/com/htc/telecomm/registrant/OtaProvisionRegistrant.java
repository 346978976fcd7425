/*
 * Describes a reflective subscription to CDMA OTA provisioning events on the internal RIL class.
 * It uses the handler, int, object registration and a handler-only unregistration, and copies the
 * first int of each event into a quota parcel.
 */
package com.htc.telecomm.registrant;

import android.os.Bundle;
import android.os.Handler;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.ReflectionUtil;
import com.htc.telecomm.parcel.QuotaParcel;

import java.util.LinkedList;

public class OtaProvisionRegistrant extends RegistrantEvent {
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
            methodName = "registerForCdmaOtaProvision";
            params.add(Handler.class);
            params.add(int.class);
            params.add(Object.class);
        } else {
            methodName = "unregisterForCdmaOtaProvision";
            params.add(Handler.class);
        }
        return methodName;
    }

    @Override
    public ApiCall[] getRequests(Long timestamp, Bundle params, StringBuilder trace) {
        ApiCall[] values = null;
        // Only the first int is used. For example, [3, 9] gives quota 3; a missing or empty array
        // gives null.
        int[] int_array = params.getIntArray("IntArray");
        if ((int_array != null) && (int_array.length > 0)) {
            values = new ApiCall[1];
            QuotaParcel parcel = new QuotaParcel(getRegistrantTag());
            if (int_array.length > 0) {
                parcel.quota = int_array[0];
            }
            values[0] = parcel;
        }
        return values;
    }
}
