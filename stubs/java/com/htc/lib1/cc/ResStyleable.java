/*
 * Stand-in for the platform library's styleables (not served by any registry): the app's own.
 */
package com.htc.lib1.cc;

import com.htc.mobiledata.R;

public class ResStyleable {
    public static final int[] AlertDialog = R.styleable.AlertDialog;
    public static final int AlertDialog_android_dialogLayout = R.styleable.AlertDialog_android_dialogLayout;
    public static final int AlertDialog_android_layout = R.styleable.AlertDialog_android_layout;
}
