/*
 * Maps the service-state-changed broadcast to the service state parcel type, for both intent and
 * URI delivery. The action string is read at runtime from a static field of the internal telephony
 * intents class.
 */
package com.htc.telecomm.events;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.htc.telecomm.SimSubscriptionUtils;
import com.htc.telecomm.parcel.ServiceStateParcel;

public class ServiceStateChangedEvent extends BaseIntentReceiver {
    @Override
    public String getAction() {
        String actionName = SimSubscriptionUtils.getStaticString("com.android.internal.telephony.TelephonyIntents",
                "ACTION_SERVICE_STATE_CHANGED");
        return actionName;
    }

    @Override
    public Class[] getIntentClasses(Long timestamp, Intent intent, StringBuilder trace) {
        return getDefaultClasses();
    }

    @Override
    public Class[] getUriClasses(Long timestamp, Uri uri, ContentValues values, StringBuilder trace) {
        return getDefaultClasses();
    }

    /**
     * Builds a new one-element array on every call; no instance is shared between the two lookup
     * paths.
     */
    private static Class[] getDefaultClasses() {
        return new Class[] {
                ServiceStateParcel.class
        };
    }
}
