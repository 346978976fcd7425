/*
 * Carries the PCO state value into the count of a single PcoStateRecord. No record classes are
 * declared, so BaseIntentReceiver turns to the value methods whenever fromClasses yields no
 * records.
 */
package com.htc.telecomm.events;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.htc.apputil2.ApiCall;
import com.htc.telecomm.parcel.PcoStateRecord;

/**
 * Extra field int <pco_value> to present changed PCO state.
 */
public class PcoStateChangedReceiver extends BaseIntentReceiver {

    @Override
    public String getAction() {
        return "com.htc.intent.action.PCO_STATE_CHANGED";
    }

    @Override
    public String getPermissionRestriction() {
        return "com.htc.permission.APP_SHARED";
    }

    @Override
    public ApiCall[] getIntentValues(Long count, Intent intent, StringBuilder trace) {
        ApiCall[] values = new ApiCall[1];
        PcoStateRecord value = new PcoStateRecord(getKeyPrefix());
        // A missing pco_value extra gives -1.
        value.count = intent.getIntExtra("pco_value", -1);
        values[0] = value;
        return values;
    }

    @Override
    public ApiCall[] getUriValues(Long count, Uri uri, ContentValues values, StringBuilder trace) {
        ApiCall[] calls = new ApiCall[1];

        PcoStateRecord value = new PcoStateRecord(getKeyPrefix());
        // The uri path reads the same pco_value key from the content values.
        value.count = getIntegerValue(values, "pco_value");

        calls[0] = value;
        return calls;
    }

}
