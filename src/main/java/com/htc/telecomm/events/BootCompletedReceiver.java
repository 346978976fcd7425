/*
 * Turns the boot-completed broadcast, or its uri form, into a BootCompletedRecord, with no
 * permission restriction.
 */
package com.htc.telecomm.events;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.htc.telecomm.parcel.BootCompletedRecord;

public class BootCompletedReceiver extends BaseIntentReceiver {

    /**
     * Both class methods return this one array, so it must stay unmodified.
     */
    private static final Class[] CLASSES = new Class[] {
        BootCompletedRecord.class
    };

    @Override
    public String getAction() {
        return Intent.ACTION_BOOT_COMPLETED;
    }

    /**
     * Null replaces the inherited permission restriction for this system action.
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
