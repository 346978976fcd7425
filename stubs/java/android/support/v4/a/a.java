/*
 * Stand-in for the support library's context helper (obfuscated name): a resource's colour state
 * list (b) and colour (c), on the framework's own.
 */
package android.support.v4.a;

import android.content.Context;
import android.content.res.ColorStateList;

public class a {
    public static ColorStateList b(Context context, int id) {
        return context.getColorStateList(id);
    }

    public static int c(Context context, int id) {
        return context.getColor(id);
    }
}
