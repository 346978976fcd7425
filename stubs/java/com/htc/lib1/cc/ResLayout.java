/*
 * Stand-in for the platform library's layout ids (not served by any registry): the app's own.
 */
package com.htc.lib1.cc;

import com.htc.mobiledata.R;

public class ResLayout {
    public static final int alert_dialog_progress = R.layout.alert_dialog_progress;
    public static final int progress_dialog = R.layout.progress_dialog;
}
