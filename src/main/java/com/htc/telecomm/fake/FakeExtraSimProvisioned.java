package com.htc.telecomm.fake;

import android.content.Intent;
import android.os.Bundle;

import com.htc.apputil2.ApiCall;
import com.htc.telecomm.events.BaseIntentReceiver;
import com.htc.telecomm.parcel.SimProvisionCall;

/**
 * Sends a SIM-provisioned call. It is gated at runtime by isFakeEnabled() instead of by a static flag.
 */
public class FakeExtraSimProvisioned extends BaseIntentReceiver {
    @Override
    public String getAction() {
        if (isFakeEnabled()) {
            return "com.htc.telecomm.FAKE_EXTRA_SIM_PROVISIONED";
        }
        return null;
    }

    @Override
    public ApiCall[] getIntentValues(Long uid, Intent i, StringBuilder ret) {
        // Checked on every call, so a change to isFakeEnabled() applies from the next intent onward.
        final boolean fakeEnabled = isFakeEnabled();
        ApiCall[] array = null;
        if (fakeEnabled) {
            array = new ApiCall[1];
            SimProvisionCall api = new SimProvisionCall(getKeyPrefix());
            api.bundle = new Bundle();
            // The key and the ICC type match the unprovisioned variant. Only this boolean differs.
            api.bundle.putBoolean("POVISIONED", true);
            api.bundle.putInt("ICC_TYPE", 2);
            array[0] = api;
        }
        return array;
    }
}
