/*
 * Maps the launcher's loading-complete broadcast to a single parcel type. The intent path and the
 * URI path both return the same shared class array, and sending the broadcast requires no
 * permission.
 */
package com.htc.telecomm.events;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.htc.telecomm.parcel.LauncherLoadedParcel;

public class LoadingCompleteEvent extends BaseIntentReceiver {
    /**
     * Both lookup methods return this one static array, so every caller gets the same instance.
     */
    private static final Class[] LOADING_CLASSES = new Class[] {
            LauncherLoadedParcel.class
    };

    @Override
    public String getAction() {
        return "com.htc.launcher.intent.LOADING_COMPLETE";
    }

    @Override
    public String getPermissionRestriction() {
        return null;
    }

    @Override
    public Class[] getIntentClasses(Long timestamp, Intent intent, StringBuilder trace) {
        return LOADING_CLASSES;
    }

    @Override
    public Class[] getUriClasses(Long timestamp, Uri uri, ContentValues values, StringBuilder trace) {
        return LOADING_CLASSES;
    }
}
