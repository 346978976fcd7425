/*
 * Describes a reflective subscription to cold-SIM notifications on the internal RIL class. The
 * register method takes a handler, an int and an object; the unregister method takes only a
 * handler. Each delivered bundle becomes an optional flag parcel.
 */
package com.htc.telecomm.registrant;

import android.os.Bundle;
import android.os.Handler;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.ReflectionUtil;
import com.htc.telecomm.parcel.OptionalFlagParcel;

import java.util.LinkedList;

public class ColdSimNotifyRegistrant extends RegistrantEvent {
    @Override
    public Class getTargetClass() {
        ReflectionUtil utility = new ReflectionUtil(null, null);
        Class target = utility.loadClass("com.android.internal.telephony.RIL");
        return target;
    }

    /**
     * Appends the chosen method's parameter types to params in call order and returns the method
     * name. The list is appended to, never cleared, so reusing one list would pile up types.
     */
    @Override
    public String buildPathSegment(boolean register, LinkedList params) {
        String methodName;
        if (register) {
            methodName = "registerForColdSimNotify";
            params.add(Handler.class);
            params.add(int.class);
            params.add(Object.class);
        } else {
            methodName = "unregisterForColdSimNotify";
            params.add(Handler.class);
        }
        return methodName;
    }

    @Override
    public ApiCall[] getRequests(Long timestamp, Bundle params, StringBuilder trace) {
        ApiCall[] values = null;
        // A bundle without an int array, or with an empty one, produces null and no request.
        int[] int_array = params.getIntArray("IntArray");
        if ((int_array != null) && (int_array.length > 0)) {
            values = new ApiCall[1];
            OptionalFlagParcel parcel = new OptionalFlagParcel(getRegistrantTag());
            if (int_array.length > 0) {
                // Only the value 1 sets the flag; 0, 2 or -1 all give false.
                parcel.flag = (int_array[0] == 1);
            }
            values[0] = parcel;
        }
        return values;
    }
}
