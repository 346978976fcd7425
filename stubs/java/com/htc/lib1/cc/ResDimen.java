/*
 * Stand-in for the platform library's dimension ids (not served by any registry): the app's own.
 */
package com.htc.lib1.cc;

import com.htc.mobiledata.R;

public class ResDimen {
    public static final int margin_m = R.dimen.margin_m;
    public static final int margin_m_2 = R.dimen.margin_m_2;
    public static final int margin_l = R.dimen.margin_l;
}
