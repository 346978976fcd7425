/*
 * Base class for the RIL registrants: parseRequest accepts calls only from this app's own uid or
 * the radio uid. It first asks for parcel classes and, if creating registrants from them gives
 * null, falls back to request objects. Both hooks return null here, so subclasses override at
 * least one of them.
 */
package com.htc.telecomm.registrant;

import android.os.Binder;
import android.os.Bundle;
import android.os.Parcelable;

import com.htc.apputil2.ApiCall;
import com.htc.apputil2.cmd.PrivateRegistrant;

public class RegistrantEvent extends PrivateRegistrant {
    public Class[] getClasses(Long timestamp, Bundle params, StringBuilder trace) {
        return null;
    }

    public ApiCall[] getRequests(Long timestamp, Bundle params, StringBuilder trace) {
        return null;
    }

    @Override
    public Parcelable[] parseRequest(Long timestamp, Bundle params, StringBuilder trace) {
        Parcelable[] sets = null;
        Class[] classes = null;
        // Rejected callers get null with the refusal appended when a trace buffer is supplied;
        // without a trace buffer a SecurityException is thrown.
        int sender = Binder.getCallingUid();
        if (isOwnUid(sender) || isRadioUid(sender)) {
            try {
                // A throwing getClasses only leaves classes null. Exceptions from getRequests,
                // however, are not caught and reach the caller.
                classes = this.getClasses(timestamp, params, trace);
            } catch (Throwable error) {
            }
            sets = createRegistrants(timestamp, classes);
            if (sets == null) {
                sets = createRegistrants(timestamp, this.getRequests(timestamp, params, trace));
            }
        } else if (trace != null) {
            appendCaller(trace, getContext());
            trace.append(" not allowed");
        }
        else {
            throw new SecurityException(appendCaller(null, getContext()) + " not allowed");
        }
        return sets;
    }
}
