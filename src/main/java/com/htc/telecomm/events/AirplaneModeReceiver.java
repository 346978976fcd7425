/*
 * Maps the airplane-mode broadcast, and its uri form, onto one AirplaneModeRecord class that
 * BaseIntentReceiver turns into parcelables.
 */
package com.htc.telecomm.events;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.htc.telecomm.parcel.AirplaneModeRecord;

public class AirplaneModeReceiver extends BaseIntentReceiver {

    /**
     * One array instance serves both class methods, so callers must not modify it.
     */
    private static final Class[] CLASSES = new Class[] {
        AirplaneModeRecord.class
    };

    @Override
    public String getAction() {
        return "android.intent.action.AIRPLANE_MODE";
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
