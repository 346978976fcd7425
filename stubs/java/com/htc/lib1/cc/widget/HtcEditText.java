/*
 * Stand-in for the platform's themed text field (not served by any registry): a plain EditText.
 */
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class HtcEditText extends EditText {
    public HtcEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
