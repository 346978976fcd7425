/*
 * Stand-in for the platform's font-scale helper under its public name (not served by any
 * registry): hands on to com.htc.d.a.a.
 */
package com.htc.display.fontscale;

import android.app.Activity;
import android.content.Context;

import com.htc.d.a.a;

public class FontScaleUtil {

    public static boolean applyFontScale(Activity activity) {
        return a.b(activity);
    }

    public static boolean hasFontScaleChanged(Context context, float fontScale) {
        return a.a(context, fontScale);
    }
}
