/*
 * Describes a reflective subscription to LTE EMM cause code events on the internal RIL class.
 * Registration takes a handler, an int and an object, and unregistration takes a handler. The
 * first two ints of each event are copied into a size parcel.
 */
package com.htc.telecomm.registrant;

import android.os.Bundle;
import android.os.Handler;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.ReflectionUtil;
import com.htc.telecomm.parcel.SizeParcel;

import java.util.LinkedList;

public class LteEmmCauseCodeRegistrant extends RegistrantEvent {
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
            methodName = "registerForLteEmmCauseCodeReceived";
            params.add(Handler.class);
            params.add(int.class);
            params.add(Object.class);
        } else {
            methodName = "unregisterForLteEmmCauseCodeReceived";
            params.add(Handler.class);
        }
        return methodName;
    }

    @Override
    public ApiCall[] getRequests(Long timestamp, Bundle params, StringBuilder trace) {
        ApiCall[] values = null;
        // A missing or empty int array gives null and no request.
        int[] int_array = params.getIntArray("IntArray");
        if ((int_array != null) && (int_array.length > 0)) {
            values = new ApiCall[1];
            SizeParcel parcel = new SizeParcel(getRegistrantTag());
            // The first int becomes width and the second, if present, becomes height; further ints
            // are ignored. For example, [7] sets width 7 and leaves height at its default, while
            // [7, 3] sets both.
            if (int_array.length > 0) {
                parcel.width = int_array[0];
            }
            if (int_array.length > 1) {
                parcel.height = int_array[1];
            }
            values[0] = parcel;
        }
        return values;
    }
}
