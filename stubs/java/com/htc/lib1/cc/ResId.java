/*
 * Stand-in for the platform library's view ids (not served by any registry): the app's own.
 */
package com.htc.lib1.cc;

import com.htc.mobiledata.R;

public class ResId {
    public static final int progress = R.id.progress;
    public static final int progress_percent = R.id.progress_percent;
    public static final int parentPanel = R.id.parentPanel;
    public static final int message = R.id.message;
    public static final int customPanel = R.id.customPanel;
    public static final int contentPanel = R.id.contentPanel;
    public static final int custom = R.id.custom;
}
