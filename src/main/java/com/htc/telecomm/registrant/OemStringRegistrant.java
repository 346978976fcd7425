/*
 * Describes a reflective subscription to OEM string events on the internal RIL class. Registration
 * takes a handler, an int, an object and a trailing String; unregistration takes a handler and a
 * String. Events become a titled position parcel whose title is always "ims".
 */
package com.htc.telecomm.registrant;

import android.os.Bundle;
import android.os.Handler;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.ReflectionUtil;
import com.htc.telecomm.parcel.TitledPositionParcel;

import java.util.LinkedList;

public class OemStringRegistrant extends RegistrantEvent {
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
            methodName = "registerForOemString";
            params.add(Handler.class);
            params.add(int.class);
            params.add(Object.class);
            params.add(String.class);
        } else {
            methodName = "unregisterForOemString";
            params.add(Handler.class);
            params.add(String.class);
        }
        return methodName;
    }

    /**
     * This value is what the registrant listing reports in its paramMethod column.
     */
    @Override
    public String getExtraPath() {
        return "operator_reserved_pco_ims";
    }

    @Override
    public ApiCall[] getRequests(Long timestamp, Bundle params, StringBuilder trace) {
        ApiCall[] values = null;
        TitledPositionParcel parcel = new TitledPositionParcel(getRegistrantTag());
        String[] strings = params.getStringArray("StringArray");
        // At least two strings are needed, and the second is parsed as a decimal position. For
        // example, {"x", "12"} gives position 12 with title "ims". A non-numeric second string is
        // swallowed by the catch and leaves the result null.
        if ((strings != null) && (strings.length > 1)) {
            try {
                int position = Integer.parseInt(strings[1]);
                parcel.position = position;
                parcel.title = "ims";
                values = new ApiCall[1];
                values[0] = parcel;
            } catch (Throwable error) {
            }
        }
        return values;
    }
}
