package com.htc.telecomm.fake;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.htc.telecomm.events.BaseIntentReceiver;
import com.htc.telecomm.parcel.OobeDoneParcel;

/**
 * Trigger for the OOBE-done parcel, gated at runtime by isFakeEnabled().
 */
public class FakeOobeDone extends BaseIntentReceiver {
    private static final Class[] parcelClasses = new Class[] { OobeDoneParcel.class };

    @Override
    public String getAction() {
        if (isFakeEnabled()) {
            return "com.htc.telecomm.FAKE_OOBE_DONE";
        }
        return null;
    }

    /**
     * Returns the classes even when disabled. Only getAction checks isFakeEnabled().
     */
    @Override
    public Class[] getIntentClasses(Long uid, Intent i, StringBuilder ret) {
        return parcelClasses;
    }

    @Override
    public Class[] getUriClasses(Long uid, Uri u, ContentValues cv, StringBuilder ret) {
        return parcelClasses;
    }
}
