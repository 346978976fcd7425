/*
 * Emits a SetupWizardFinishedRecord when setup wizard finishes after a system launch. Neither
 * class method is overridden, so BaseIntentReceiver relies on the value methods. Those methods
 * apply the same launcher check to the intent extra and to the uri value.
 */
package com.htc.telecomm.events;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.htc.apputil2.ApiCall;
import com.htc.telecomm.parcel.SetupWizardFinishedRecord;

/**
 * A record is only built when the "SetupWizardLaunchedBy" extra is "LaunchedBySystem".
 */
public class SetupWizardFinishedReceiver extends BaseIntentReceiver {

    @Override
    public String getAction() {
        return "com.htc.intent.action.SETUP_WIZARD_FINISHED";
    }

    @Override
    public String getPermissionRestriction() {
        return null;
    }

    @Override
    public ApiCall[] getIntentValues(Long count, Intent intent, StringBuilder trace) {
        // The array always has one slot, which stays null when the launcher check fails.
        ApiCall[] values = new ApiCall[1];
        String launchedBy = intent.getStringExtra(SetupWizardFinishedReceiver.EXTRA_SETUP_WIZARD_LAUNCHED_BY);
        // A missing extra gives null, which TextUtils.equals reports as unequal, so no record is
        // built.
        if (TextUtils.equals(launchedBy, EXTRA_SETUP_WIZARD_LAUNCHED_BY_SYSTEM)) {
           values[0] = new SetupWizardFinishedRecord(getKeyPrefix());
        }
        else if (isDebug() || isFakeEnabled()) {
            // Other launchers are only logged, and only in debug or fake mode.
            Log.d(getComponentTag(), "OOBE ends: " + launchedBy);
        }
        return values;
    }

    @Override
    public ApiCall[] getUriValues(Long count, Uri uri, ContentValues values, StringBuilder trace) {
        ApiCall[] calls = new ApiCall[1];

        // Uri input uses the same key as the intent extra.
        String launchedBy = getStringValue(values, EXTRA_SETUP_WIZARD_LAUNCHED_BY);

        if (TextUtils.equals(launchedBy, EXTRA_SETUP_WIZARD_LAUNCHED_BY_SYSTEM)) {
            calls[0] = new SetupWizardFinishedRecord(getKeyPrefix());
        }
        else if (isDebug() || isFakeEnabled()) {
            Log.d(getComponentTag(), "OOBE ends: " + launchedBy);
        }

        return calls;
    }

    static final String EXTRA_SETUP_WIZARD_LAUNCHED_BY = "SetupWizardLaunchedBy";
    static final String EXTRA_SETUP_WIZARD_LAUNCHED_BY_SYSTEM = "LaunchedBySystem";
}
