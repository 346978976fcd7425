/*
 * Converts the OMADM customization broadcast into an OmadmCustomizationRecord, with the vdmc
 * property permission restriction. IntentListProvider registers it, together with its fake twin,
 * only when CDMA chameleon is enabled.
 */
package com.htc.telecomm.events;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.htc.telecomm.parcel.OmadmCustomizationRecord;

public class OmadmCustomizationReceiver extends BaseIntentReceiver {

    private static Class[] getRequiredClasses() {
        return new Class[] {
            OmadmCustomizationRecord.class
        };
    }

    @Override
    public String getAction() {
        return "com.htc.android.omadm.customization";
    }

    /**
     * FakeOmadmCustomizeReceiver overrides this with null for its debug action.
     */
    @Override
    public String getPermissionRestriction() {
        return "com.htc.permission.vdmc.ACCESS_HTCDM_PROPERTY";
    }

    @Override
    public Class[] getIntentClasses(Long count, Intent intent, StringBuilder trace) {
        return getRequiredClasses();
    }

    @Override
    public Class[] getUriClasses(Long count, Uri uri, ContentValues values, StringBuilder trace) {
        return getRequiredClasses();
    }

}
