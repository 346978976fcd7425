/*
 * Maps the SIM-state-changed broadcast to the SIM state parcel type, for both intent and URI
 * delivery. The action name is read reflectively from a static field of the internal telephony
 * intents class.
 */
package com.htc.telecomm.events;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.htc.apputil2.ReflectionUtil;
import com.htc.telecomm.parcel.SimStateParcel;

public class SimStateChangedEvent extends BaseIntentReceiver {
    private static final Class[] SIM_CLASSES = new Class[] {
            SimStateParcel.class
    };

    @Override
    public String getAction() {
        String actionName = null;
        // Any reflection failure is swallowed here, so the action is null when the field cannot be
        // read.
        ReflectionUtil utility = new ReflectionUtil(null, null);
        try {
            actionName = (String)utility.getFieldValue(
                    "com.android.internal.telephony.TelephonyIntents", "ACTION_SIM_STATE_CHANGED", (Object)null);
        } catch (Throwable error) {
        }
        return actionName;
    }

    @Override
    public Class[] getIntentClasses(Long timestamp, Intent intent, StringBuilder trace) {
        return SIM_CLASSES;
    }

    @Override
    public Class[] getUriClasses(Long timestamp, Uri uri, ContentValues values, StringBuilder trace) {
        return SIM_CLASSES;
    }
}
