/*
 * Stand-in for the platform library's theme setup under its public name (not served by any
 * registry): hands on to the theme helper com.htc.lib1.cc.d.c.
 */
package com.htc.lib1.cc.theme;

import android.app.Activity;
import android.content.Context;

import com.htc.lib1.cc.d.c;

public class ThemeUtil {

    public static void setupTheme(Activity activity, int category) {
        c.a(activity, category);
    }

    public static int getThemeResId(Context context, int category) {
        return c.a(context, category);
    }
}
