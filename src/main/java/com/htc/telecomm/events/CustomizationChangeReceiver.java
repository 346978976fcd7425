/*
 * Handles the customization-change broadcast, which has its own permission restriction, as two
 * records. The intent path hands both record classes to BaseIntentReceiver in order, changed then
 * reason. The uri path builds the same pair itself.
 */
package com.htc.telecomm.events;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.htc.apputil2.ApiCall;
import com.htc.telecomm.parcel.CustomizationChangedRecord;
import com.htc.telecomm.parcel.CustomizationReasonRecord;

/**
 * The "com.htc.CUSTOMIZED_REASON" value is copied into the extras of the second record.
 */
public class CustomizationChangeReceiver extends BaseIntentReceiver {

    @Override
    public String getAction() {
        return "com.htc.intent.action.CUSTOMIZATION_CHANGE";
    }

    @Override
    public String getPermissionRestriction() {
        return "htc.permission.CUSTOMIZATION_CHANGE";
    }

    @Override
    public Class[] getIntentClasses(Long count, Intent intent, StringBuilder trace) {
        Class[] records = new Class[] {
            CustomizationChangedRecord.class,
            CustomizationReasonRecord.class
        };
        return records;
    }

    @Override
    public ApiCall[] getUriValues(Long count, Uri uri, ContentValues values, StringBuilder trace) {
        ApiCall[] calls = new ApiCall[2];

        // The two records get distinct key prefixes, ending in .1. and .2., in the same order as
        // the intent-path classes.
        CustomizationChangedRecord cnt = new CustomizationChangedRecord(getKeyPrefix() + ".1.");
        calls[0] = cnt;

        CustomizationReasonRecord record = new CustomizationReasonRecord(getKeyPrefix() + ".2.");
        // The extras bundle must exist before copyValue writes the reason string into it.
        record.extras = new Bundle();

        copyValue(values, record.extras, "com.htc.CUSTOMIZED_REASON", String.class);

        calls[1] = record;
        return calls;
    }

}
