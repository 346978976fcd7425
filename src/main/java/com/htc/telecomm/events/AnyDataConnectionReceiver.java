/*
 * Handles the any-data-connection state broadcast. The intent path hands AnyDataConnectionRecord
 * as a class to BaseIntentReceiver, while the uri path builds one record directly.
 * FakeAnyDataReceiver inherits both paths under its own debug action.
 */
package com.htc.telecomm.events;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.htc.apputil2.ApiCall;
import com.htc.telecomm.SimSubscriptionUtils;
import com.htc.telecomm.parcel.AnyDataConnectionRecord;

public class AnyDataConnectionReceiver extends BaseIntentReceiver {

    @Override
    public String getAction() {
        // The action name is read from the named TelephonyIntents field through
        // SimSubscriptionUtils.
        return SimSubscriptionUtils.getStaticString(
                    "com.android.internal.telephony.TelephonyIntents",
                    "ACTION_ANY_DATA_CONNECTION_STATE_CHANGED"
               );
    }

    @Override
    public Class[] getIntentClasses(Long count, Intent intent, StringBuilder trace) {
        Class[] records = new Class[] {
            AnyDataConnectionRecord.class
        };
        return records;
    }

    @Override
    public ApiCall[] getUriValues(Long count, Uri uri, ContentValues values, StringBuilder trace) {
        ApiCall[] calls = new ApiCall[1];

        AnyDataConnectionRecord record = new AnyDataConnectionRecord(getKeyPrefix());
        // No uri value is copied into the record, so it carries an empty extras bundle.
        record.extras = new Bundle();

        calls[0] = record;
        return calls;
    }

}
