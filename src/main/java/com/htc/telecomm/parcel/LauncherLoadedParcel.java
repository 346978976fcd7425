package com.htc.telecomm.parcel;

/**
 * The launcher finished loading.
 */
public class LauncherLoadedParcel extends SetupFinishedCommand {

    public LauncherLoadedParcel(String string) {
        super(string);
    }
}
