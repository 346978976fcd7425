/*
 * Converts the clear-DNS-cache broadcast into a ClearDnsCacheRecord. The action name comes from
 * the Intent field of that name, looked up by SimSubscriptionUtils. IntentListProvider registers
 * this receiver only when the PCO feature is on.
 */
package com.htc.telecomm.events;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.htc.telecomm.SimSubscriptionUtils;
import com.htc.telecomm.parcel.ClearDnsCacheRecord;

public class ClearDnsCacheReceiver extends BaseIntentReceiver {

    @Override
    public String getAction() {
        return SimSubscriptionUtils.getStaticString(
                "android.content.Intent",
                "ACTION_CLEAR_DNS_CACHE"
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

    /**
     * A fresh one-element array is built on each call, so the intent and uri paths never share an
     * instance.
     */
    private static Class[] getRequiredClasses() {
        return new Class[] {ClearDnsCacheRecord.class };
    }
}
