/*
 * Holds state-set constants for tint lists and a helper that derives a disabled color from a color
 * resource.
 */
package com.htc.lib1.cc.tint;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v4.b.a_2;

class ColorResolver {

    /**
     * Both attributes are negated, so it matches only when the view is neither pressed nor
     * focused.
     */
    static final int[] pressedFocusedState = {
            android.R.attr.state_pressed * -1, android.R.attr.state_focused * -1};

    static final int[] activatedState = {android.R.attr.state_activated};

    private static final ThreadLocal threadLocalTemp = new ThreadLocal();

    private static final int[] singleElementArray = new int[1];

    static final int[] disabledState = {android.R.attr.state_enabled * -1};

    static final int[] focusedState = {android.R.attr.state_focused};

    static final int[] pressedState = {android.R.attr.state_pressed};

    static final int[] checkedState = {android.R.attr.state_checked};

    static final int[] selectedState = {android.R.attr.state_selected};

    static final int[] emptyState = new int[0];

    ColorResolver() {
    }

    /**
     * A stateful resource returns its own color for the disabled state, or its default if none
     * matches, and alphaValue is unused. A plain color has its alpha scaled: 255 with 0.4 gives
     * 102, passed with the color to a_2.b.
     */
    static int resolveAlphaColor(final Context context, final int id, final float alphaValue) {
        final ColorStateList stateList = android.support.v4.a.a.b(context, id);
        if (stateList.isStateful()) {
            return stateList.getColorForState(disabledState, stateList.getDefaultColor());
        }
        final int col = stateList.getDefaultColor();
        return a_2.b(col, Math.round(Color.alpha(col) * alphaValue));

    }

}
