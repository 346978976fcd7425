// Stand-in for the platform's font-scale helper (com.htc.d.a.a). This host has no separate
// platform font scale: the configuration's own scale is the one in use.
package com.htc.d.a;

import android.content.Context;

public class a {

    /** Applies the platform font scale to the context; true when it changed anything. */
    public static boolean b(Context context) {
        return false;
    }

    /** True when the context's font scale is no longer the given one. */
    public static boolean a(Context context, float fontScale) {
        return context.getResources().getConfiguration().fontScale != fontScale;
    }
}
