package com.htc.telecomm.parcel;

import com.htc.apputil2.ApiCall;

/**
 * The launcher finished loading.
 */
public class LauncherLoadedParcel extends ApiCall {

    public LauncherLoadedParcel(String string) {
        super(string);
    }
}
