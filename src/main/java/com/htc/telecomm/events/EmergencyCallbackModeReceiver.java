/*
 * Converts the emergency-callback-mode change broadcast into an EmergencyCallbackModeRecord.
 * IntentListProvider adds this receiver only when the PCO feature is enabled.
 */
package com.htc.telecomm.events;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.htc.telecomm.SimSubscriptionUtils;
import com.htc.telecomm.parcel.EmergencyCallbackModeRecord;

public class EmergencyCallbackModeReceiver extends BaseIntentReceiver {

    /**
     * Each call returns a fresh array, used by both the intent and uri paths.
     */
    private static Class[] getRequiredClasses() {
        return new Class[]{
            EmergencyCallbackModeRecord.class
        };
    }

    @Override
    public String getAction() {
        // Reads the TelephonyIntents field through SimSubscriptionUtils instead of hard-coding the
        // action.
        return SimSubscriptionUtils.getStaticString(
                "com.android.internal.telephony.TelephonyIntents",
                "ACTION_EMERGENCY_CALLBACK_MODE_CHANGED"
               )
        ;
    }

    @Override
    public Class[] getIntentClasses(Long count, Intent intent, StringBuilder trace) {
        return getRequiredClasses();
    }

    @Override
    public Class[] getUriClasses(Long count, Uri uri, ContentValues values, StringBuilder trace) {
        return getRequiredClasses();
    }
}
