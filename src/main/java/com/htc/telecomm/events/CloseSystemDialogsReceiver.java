/*
 * Turns the close-system-dialogs broadcast, or its uri form, into a CloseSystemDialogsRecord.
 */
package com.htc.telecomm.events;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.htc.telecomm.parcel.CloseSystemDialogsRecord;

public class CloseSystemDialogsReceiver extends BaseIntentReceiver {

    /**
     * Both class methods return this single array, so callers must not write into it.
     */
    private static final Class[] CLASSES = new Class[] {
        CloseSystemDialogsRecord.class
    };

    @Override
    public String getAction() {
        return Intent.ACTION_CLOSE_SYSTEM_DIALOGS;
    }

    /**
     * Null replaces the inherited permission restriction for this action.
     */
    @Override
    public String getPermissionRestriction() {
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
