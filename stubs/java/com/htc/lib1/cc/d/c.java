// Stand-in for the platform's theme helper (com.htc.lib1.cc.d.c): gives the theme to use for a
// theme category; this host has one, the device default light theme.
package com.htc.lib1.cc.d;

import android.content.Context;

public class c {

    public static int a(Context context, int category) {
        return android.R.style.Theme_DeviceDefault_Light_NoActionBar;
    }
}
