/*
 * Stand-in for the platform library's drawable ids (not served by any registry): the app's own.
 */
package com.htc.lib1.cc;

import com.htc.mobiledata.R;

public class ResDrawable {
    public static final int abc_btn_check_material = R.drawable.abc_btn_check_material;
    public static final int abc_btn_radio_material = R.drawable.abc_btn_radio_material;
    public static final int abc_switch_thumb_material = R.drawable.abc_switch_thumb_material;
    public static final int abc_switch_track_mtrl_alpha = R.drawable.abc_switch_track_mtrl_alpha;
}
