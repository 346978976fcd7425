/*
 * Turns the PCO user-activate broadcast, which declares the APP_PLATFORM permission restriction,
 * into a PcoUserActivateRecord on both the intent and uri paths.
 */
package com.htc.telecomm.events;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.htc.telecomm.parcel.PcoUserActivateRecord;

public class PcoUserActivateReceiver extends BaseIntentReceiver {

    /**
     * Both class methods return this one array, so it must not be modified.
     */
    private static final Class[] CLASSES = new Class[] {
        PcoUserActivateRecord.class
    };

    @Override
    public String getAction() {
        return "com.htc.intent.action.PCO_USER_ACTIVATE";
    }

    @Override
    public String getPermissionRestriction() {
        return "com.htc.permission.APP_PLATFORM";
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
