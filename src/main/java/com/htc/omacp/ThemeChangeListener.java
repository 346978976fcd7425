/*
 * Theme-change callback that marks the activity as needing a theme refresh when the reported type
 * is 0 or 1 and ignores every other type.
 */
package com.htc.omacp;

import android.util.Log;

class ThemeChangeListener implements com.htc.lib1.cc.d.f {

    final OmaCpDialogActivity activity;

    ThemeChangeListener(OmaCpDialogActivity omacpDialogActivity) {
        activity = omacpDialogActivity;
    }

    @Override
    public void a(int type) {
        if (type == 0 || type == 1) {
            // Only sets the flag; the activity must read it and act on it later, because nothing
            // is redrawn here.
            activity.mHasThemeChange = true;
            if (OmaCpDialogActivity.debug)
                Log.d("OmaCpDialogActivity", "[onThemeChange]type:"
                        + type
                        + " mIsHTCThemeChanged:"
                        + activity.mHasThemeChange);
        }
    }
}
