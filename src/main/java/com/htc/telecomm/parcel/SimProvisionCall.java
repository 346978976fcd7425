package com.htc.telecomm.parcel;

import android.os.Bundle;
import android.os.Parcel;

import com.htc.apputil2.ApiCall;

/**
 * An extra SIM was provisioned or unprovisioned; the bundle holds the state and ICC type.
 */
public class SimProvisionCall extends ApiCall {

    public Bundle bundle;

    public SimProvisionCall(String string) {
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
