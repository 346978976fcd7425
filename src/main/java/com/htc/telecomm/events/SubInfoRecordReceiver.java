/*
 * Turns the subscription-info-updated broadcast into a SubInfoUpdatedRecord. IntentListProvider
 * adds this receiver only under the PCO feature.
 */
package com.htc.telecomm.events;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.htc.apputil2.ReflectionUtil;
import com.htc.telecomm.parcel.SubInfoUpdatedRecord;

/**
 * The action is looked up by reflection, so null is returned where it is not available.
 */
public class SubInfoRecordReceiver extends BaseIntentReceiver {

    /**
     * Both class methods return this one shared instance, so it must stay unmodified.
     */
    private static final Class[] CLASSES = new Class[] {
        SubInfoUpdatedRecord.class
    };

    @Override
    public String getAction() {
        // Any throwable from the lookup, including a missing class or field, ends in the null
        // return below.
        ReflectionUtil ref = new ReflectionUtil(null, null);
        try {
            return (String)ref.getFieldValue(
                    "com.android.internal.telephony.TelephonyIntents",
                    "ACTION_SUBINFO_RECORD_UPDATED",
                    (Object)null);
        } catch (Throwable tx) {}
        return null;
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
