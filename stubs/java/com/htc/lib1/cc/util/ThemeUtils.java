/*
 * Stand-in for the platform library's theme helper (not served by any registry): the theme type
 * (0 dark, 1 light) and the theme's category colours, read from the context's theme through the
 * app's ThemeColor attributes, with the app's colours of the same names where a theme sets none.
 */
package com.htc.lib1.cc.util;

import android.content.Context;
import android.content.res.TypedArray;

import com.htc.mobiledata.R;

public class ThemeUtils {

    public static int getThemeType(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.isLightTheme});
        try {
            return a.getBoolean(0, false) ? 1 : 0;
        } finally {
            a.recycle();
        }
    }

    /** The colour at the given index of ThemeColor. */
    public static int getThemeColor(Context context, int index) {
        int fallback = index == R.styleable.ThemeColor_category_color ? R.color.category_color
                : index == R.styleable.ThemeColor_light_category_color ? R.color.light_category_color
                : R.color.progress_track_center_color;
        TypedArray a = context.obtainStyledAttributes(R.styleable.ThemeColor);
        try {
            return a.getColor(index, context.getColor(fallback));
        } finally {
            a.recycle();
        }
    }
}
