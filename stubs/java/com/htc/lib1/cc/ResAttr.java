/*
 * Stand-in for the platform library's attribute ids (not served by any registry): the app's own.
 */
package com.htc.lib1.cc;

import com.htc.mobiledata.R;

public class ResAttr {
    public static final int htcAlertDialogStyle = R.attr.htcAlertDialogStyle;
}
