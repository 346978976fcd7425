/*
 * Stand-in for the platform's font-scale helper (not served by any registry): the font scale is
 * the system setting Settings.System.FONT_SCALE.
 */
package com.htc.d.a;

import android.content.Context;
import android.content.res.Configuration;
import android.provider.Settings;

public class a {
    private static float systemScale(Context context) {
        return Settings.System.getFloat(context.getContentResolver(), Settings.System.FONT_SCALE, 1.0f);
    }

    /** Applies the system font scale to the context's resources; true when it changed them. */
    public static boolean b(Context context) {
        float scale = systemScale(context);
        Configuration config = context.getResources().getConfiguration();
        if (config.fontScale == scale) {
            return false;
        }
        config.fontScale = scale;
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        return true;
    }

    /** True when the system font scale is no longer the one given. */
    public static boolean a(Context context, float fontScale) {
        return systemScale(context) != fontScale;
    }
}
