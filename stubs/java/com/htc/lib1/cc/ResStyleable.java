/*
 * Stand-in for the platform library's styleables (not served by any registry): the app's own.
 */
package com.htc.lib1.cc;

import com.htc.mobiledata.R;

public class ResStyleable {
    public static final int[] AlertDialog = R.styleable.AlertDialog;
    public static final int AlertDialog_android_dialogLayout = R.styleable.AlertDialog_android_dialogLayout;
    public static final int AlertDialog_android_layout = R.styleable.AlertDialog_android_layout;
    public static final int ThemeColor_category_color = R.styleable.ThemeColor_category_color;
    public static final int ThemeColor_light_category_color = R.styleable.ThemeColor_light_category_color;
    public static final int ThemeColor_progress_track_center_color = R.styleable.ThemeColor_progress_track_center_color;
}
