/*
 * Dialog command base with the same theme and font handling as ThemedActivity. onCreate records
 * the font scale and resolved theme id. onResume posts a recreate task for the next animation
 * frame when either has changed, and configuration changes only reapply the font scale. Returning
 * false from getWindowContext turns all of it off, and setupTranslucentWindow supplies the value
 * passed to the theme helpers.
 */
package com.htc.telecomm.ui;

import android.content.res.Configuration;
import android.os.Bundle;

import com.htc.apputil2.cmd.DialogCmd;
import com.htc.display.fontscale.FontScaleUtil;
import com.htc.lib1.cc.theme.ThemeUtil;

public class ThemedCompatActivity extends DialogCmd {

	/**
	 * Baseline recorded in onCreate and compared on every resume; it stays 0 when theming is off.
	 */
	private float fontScale = 0;
	private int themeResId = 0;
	private boolean themeEnabled;

	/**
	 * Returns whether the theme and font scale handling is enabled; enabled by default.
	 * @return boolean
	 */
	public boolean getWindowContext() {
		return true;
	}

	public int setupTranslucentWindow() {
        return 1;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		recreateOthers();
	}

    @Override
    protected void onResume() {
        super.onResume();
        removeDestroyed();
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateOnConfigChange();
	}

    private void recreateOthers() {
        // Read once at creation, so later hooks follow this decision even if the override would
        // change its answer.
        themeEnabled = getWindowContext();
        if (themeEnabled) {
            try {
                FontScaleUtil.applyFontScale(this);
            } catch (Throwable th) {}
            // This baseline is what hasFontScaleChanged checks against in onResume.
            fontScale = getResources().getConfiguration().fontScale;
            try {
                ThemeUtil.setupTheme(this, setupTranslucentWindow());
                themeResId = ThemeUtil.getThemeResId(this, setupTranslucentWindow());
                // A zero id leaves the current theme in place.
                if (themeResId != 0) {
                    setTheme(themeResId);
                }
            } catch (Throwable th) {}
			// Applied even when theme setup threw, overriding the active theme with the
			// translucent no-title style.
			getTheme().applyStyle(android.R.style.Theme_Translucent_NoTitleBar, true);
        }
    }

    // Recreates the activity when the font scale or the resolved theme changed since creation.
    private void removeDestroyed() {
        if (themeEnabled) {
            // Starts from the stored id, so a failed or skipped lookup compares equal and does not
            // recreate.
            int themeResId = this.themeResId;
            boolean changeFont = false;
            try {
                changeFont = FontScaleUtil.hasFontScaleChanged(this, fontScale);
                // The theme lookup is skipped when the font already changed, since recreation is
                // already due.
                if (!changeFont) {
                    themeResId = ThemeUtil.getThemeResId(this, setupTranslucentWindow());
                }
            } catch (Throwable th) {}
			if (changeFont || themeResId != this.themeResId) {
				// Deferred to the next animation frame rather than recreating inside onResume.
				getWindow().getDecorView().postOnAnimation(new ThemedCompatRecreateTask(this));
            }
        }
    }

    private void updateOnConfigChange() {
        if (themeEnabled) {
            // Only the font scale is reapplied here; theme changes are caught on the next resume.
            try {
                FontScaleUtil.applyFontScale(this);
            } catch (Throwable th) {}
        }

    }


}
