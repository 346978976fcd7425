/*
 * Stand-in for the platform library's dialog panel layout (not served by any registry): a
 * LinearLayout whose height can be set.
 */
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class ShadowLinearLayout extends LinearLayout {
    public ShadowLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the panel's layout height. */
    public void setLayoutArg(int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.height = height;
            setLayoutParams(params);
        }
    }
}
