/*
 * Stand-in for the support library's drawable tint helper (obfuscated name): wrap, tint mode and
 * tint list, on the framework's own Drawable tinting.
 */
package android.support.v4.b.a;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

public class a {
    public static Drawable c(Drawable drawable) {
        return drawable;
    }

    public static void a(Drawable drawable, PorterDuff.Mode mode) {
        drawable.setTintMode(mode);
    }

    public static void a(Drawable drawable, ColorStateList tint) {
        drawable.setTintList(tint);
    }
}
