/*
 * Turns the quick-boot power-on broadcast into one request: a lock parcel marked as locked. The
 * request is built the same way whether the event arrives as an intent or as a URI with content
 * values, and sending it requires no permission.
 */
package com.htc.telecomm.events;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.htc.apputil2.ApiCall;
import com.htc.telecomm.parcel.LockParcel;

public class QuickBootPowerOnEvent extends BaseIntentReceiver {
    @Override
    public String getAction() {
        return "com.htc.intent.action.QUICKBOOT_POWERON";
    }

    @Override
    public String getPermissionRestriction() {
        return null;
    }

    @Override
    public ApiCall[] getIntentValues(Long timestamp, Intent intent, StringBuilder trace) {
        return createRequests(timestamp, trace);
    }

    @Override
    public ApiCall[] getUriValues(Long timestamp, Uri uri, ContentValues values, StringBuilder trace) {
        return createRequests(timestamp, trace);
    }

    /**
     * Always returns a one-element array keyed by this receiver's key prefix; the timestamp and
     * trace arguments are not used.
     */
    private ApiCall[] createRequests(Long timestamp, StringBuilder trace) {
        ApiCall[] values = new ApiCall[1];
        LockParcel parcel = new LockParcel(getKeyPrefix());
        parcel.locked = true;
        values[0] = parcel;
        return values;
    }
}
