/*
 * Test trigger for the boot-completed parcel: when isFakeEnabled() is true it exposes its fake
 * action and reports BootCompletedParcel for both intent and URI requests, and when it is false
 * all three methods return null, so the trigger stays inert.
 */
package com.htc.telecomm.fake;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.htc.telecomm.parcel.BootCompletedParcel;

public class FakeBootCompleted extends FakeEventBase {

    /**
     * Shared by both class lookups and returned directly, so every caller receives this same array
     * instance.
     */
    private static final Class[] parcelClasses = { BootCompletedParcel.class };

    @Override
    public String getAction() {
        if (isFakeEnabled()) {
            return "com.htc.telecomm.FAKE_BOOT_COMPLETED";
        }
        return null;
    }

    @Override
    public String getPermissionRestriction() {
        return null;
    }

    @Override
    public Class[] getIntentClasses(Long uid, Intent i, StringBuilder ret) {
        Class[] array = null;
        if (isFakeEnabled()) {
            array = parcelClasses;
        }
        return array;
    }

    @Override
    public Class[] getUriClasses(Long uid, Uri u, ContentValues cv, StringBuilder ret) {
        Class[] array = null;
        if (isFakeEnabled()) {
            array = parcelClasses;
        }
        return array;
    }
}
