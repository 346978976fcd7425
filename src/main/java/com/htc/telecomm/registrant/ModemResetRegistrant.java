/*
 * Describes a reflective subscription to modem reset notifications on the internal RIL class,
 * using the handler, int, object registration and handler-only unregistration. The event's int
 * array and string array both fill one tag parcel, so either kind of data alone is enough to
 * produce a request.
 */
package com.htc.telecomm.registrant;

import android.os.Bundle;
import android.os.Handler;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.ReflectionUtil;
import com.htc.telecomm.parcel.TagParcel;

import java.util.LinkedList;

public class ModemResetRegistrant extends RegistrantEvent {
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
            methodName = "registerForModemResetNotify";
            params.add(Handler.class);
            params.add(int.class);
            params.add(Object.class);
        } else {
            methodName = "unregisterForModemResetNotify";
            params.add(Handler.class);
        }
        return methodName;
    }

    @Override
    public ApiCall[] getRequests(Long timestamp, Bundle params, StringBuilder trace) {
        ApiCall[] values = null;
        // Both branches share this one parcel, so a bundle carrying both arrays yields a single
        // request with status2 and tags set together.
        TagParcel parcel = new TagParcel(getRegistrantTag());
        int[] int_array = params.getIntArray("IntArray");
        if ((int_array != null) && (int_array.length > 0)) {
            if (values == null) {
                values = new ApiCall[1];
            }
            // Any positive first int sets status2; zero or a negative value leaves it false.
            parcel.status2 = (int_array[0] > 0);
            values[0] = parcel;
        }
        String[] string_array = params.getStringArray("StringArray");
        if ((string_array != null) && (string_array.length > 0)) {
            if (values == null) {
                values = new ApiCall[1];
            }
            // tags is replaced with a new list holding the strings in array order.
            parcel.tags = new LinkedList();
            for (String string : string_array) {
                parcel.tags.add(string);
            }
            values[0] = parcel;
        }
        // Null only when neither array has any elements.
        return values;
    }
}
