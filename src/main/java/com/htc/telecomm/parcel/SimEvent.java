package com.htc.telecomm.parcel;

import android.os.Bundle;
import android.os.Parcel;

import com.htc.apputil2.ApiCall;

/**
 * An ICC provisioning change: the bundle holds the provisioned flag and the ICC type under
 * HtcIccCardConstants' keys.
 */
public class SimEvent extends ApiCall {

    public Bundle bundle;

    public SimEvent(String string) {
        super(string);
    }

    @Override
    public void writeExtra(Parcel dest, int flag) {
        dest.writeBundle(bundle);
    }

    @Override
    public void readExtra(Parcel src) {
        bundle = src.readBundle();
    }
}
