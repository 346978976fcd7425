/*
 * Turns the precise-call-state change broadcast into a PreciseCallStateRecord, using the same
 * record class for intent and uri input.
 */
package com.htc.telecomm.events;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.htc.telecomm.SimSubscriptionUtils;
import com.htc.telecomm.parcel.PreciseCallStateRecord;

public class PreciseCallStateReceiver extends BaseIntentReceiver {

    /**
     * This array is shared between both paths, so callers must not modify it.
     */
    private static final Class[] CLASSES = new Class[] {
        PreciseCallStateRecord.class
    };

    @Override
    public String getAction() {
        // The action name is the TelephonyManager field of that name, looked up through
        // SimSubscriptionUtils.
        return SimSubscriptionUtils.getStaticString(
                    "android.telephony.TelephonyManager",
                    "ACTION_PRECISE_CALL_STATE_CHANGED");
    }

    @Override
    public Class[] getIntentClasses(Long count, Intent intent, StringBuilder trace) {
        return CLASSES;
    }

    @Override
    public Class[] getUriClasses(Long count, Uri uri, ContentValues values, StringBuilder trace) {
        return CLASSES;
    }

}
