/*
 * Stand-in for the platform library's text-caps rule (not served by any registry): all caps when
 * the context's theme asks for it through android:textAllCaps.
 */
package com.htc.lib1.cc.util.text;

import android.content.Context;
import android.content.res.TypedArray;

public class AllCapsUtil {
    public static boolean isAllCaps(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.textAllCaps});
        try {
            return a.getBoolean(0, false);
        } finally {
            a.recycle();
        }
    }
}
