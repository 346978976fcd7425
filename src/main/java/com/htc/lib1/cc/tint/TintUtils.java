/*
 * Applies a ColorStateList to a Switch's track or thumb, or to any Drawable, choosing the call by
 * platform level. Below API 23 the switch methods tint the current drawable through tintDrawable
 * and set the result back; from 23 they use the switch's own tint-list setters. A null switch or
 * drawable is passed over.
 */
package com.htc.lib1.cc.tint;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.Switch;

class TintUtils {

    static void setSwitchTrackTint(final Switch v, final ColorStateList tintList) {
        if (v != null) {
            if (android.os.Build.VERSION.SDK_INT < 23) {
                final Drawable d = v.getTrackDrawable();
                if (d != null) {
                    v.setTrackDrawable(tintDrawable(d, tintList, null));
                }
            } else {
                v.setTrackTintList(tintList);
            }
        }
    }

    /**
     * A null mode leaves the thumb's tint mode as it is; the track method always passes null.
     */
    static void setSwitchThumbTint(final Switch v, final ColorStateList tintList, final PorterDuff.Mode mode) {
        if (v != null) {
            if (android.os.Build.VERSION.SDK_INT < 23) {
                final Drawable d = v.getThumbDrawable();
                if (d != null) {
                    v.setThumbDrawable(tintDrawable(d, tintList, mode));
                }
            } else {
                if (mode != null) {
                    v.setThumbTintMode(mode);
                }
                v.setThumbTintList(tintList);
            }
        }
    }

    /**
     * Below API 21 the drawable is mutated and run through the compat call c before tinting, and
     * that result is returned, so callers set the returned drawable as both switch methods do.
     * From 21 the same drawable is tinted in place.
     */
    static Drawable tintDrawable(Drawable drawable, final ColorStateList tintList, final PorterDuff.Mode mode) {
        if (drawable != null) {
            if (android.os.Build.VERSION.SDK_INT < 21) {
                drawable = android.support.v4.b.a.a.c(drawable.mutate());
                if (mode != null) {
                    android.support.v4.b.a.a.a(drawable, mode);
                }
                android.support.v4.b.a.a.a(drawable, tintList);
            } else {
                if (mode != null) {
                    drawable.setTintMode(mode);
                }
                drawable.setTintList(tintList);
            }
        }
        return drawable;
    }

}
