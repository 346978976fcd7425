/*
 * Stand-in for the support library's compound button helper (obfuscated name): the button
 * drawable and its tint list, on the framework's own.
 */
package android.support.v4.widget;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.widget.CompoundButton;

public class e {
    public static Drawable a(CompoundButton button) {
        return button.getButtonDrawable();
    }

    public static void a(CompoundButton button, ColorStateList tint) {
        button.setButtonTintList(tint);
    }
}
