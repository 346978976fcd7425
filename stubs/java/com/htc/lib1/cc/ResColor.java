/*
 * Stand-in for the platform library's colour ids (not served by any registry): the app's own.
 */
package com.htc.lib1.cc;

import com.htc.mobiledata.R;

public class ResColor {
    public static final int abc_secondary_text_material_light = R.color.abc_secondary_text_material_light;
    public static final int abc_secondary_text_material_dark = R.color.abc_secondary_text_material_dark;
    public static final int ripple_material_light = R.color.ripple_material_light;
    public static final int ripple_material_dark = R.color.ripple_material_dark;
}
