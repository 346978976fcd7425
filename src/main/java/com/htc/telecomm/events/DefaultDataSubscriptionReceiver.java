/*
 * Converts the default-data-subscription change broadcast into a DefaultDataSubscriptionRecord.
 * FakeDataSlotReceiver reuses it under a debug action.
 */
package com.htc.telecomm.events;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.htc.telecomm.SimSubscriptionUtils;
import com.htc.telecomm.parcel.DefaultDataSubscriptionRecord;

public class DefaultDataSubscriptionReceiver extends BaseIntentReceiver {

    /**
     * A new array is built per call, so neither class method hands out a shared instance.
     */
    private static Class[] getRequiredClasses() {
        return new Class[] {
            DefaultDataSubscriptionRecord.class
        };
    }

    @Override
    public String getAction() {
        // The action name is the TelephonyIntents field of that name, fetched through
        // SimSubscriptionUtils.
        return SimSubscriptionUtils.getStaticString(
                    "com.android.internal.telephony.TelephonyIntents",
                    "ACTION_DEFAULT_DATA_SUBSCRIPTION_CHANGED"
                );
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
