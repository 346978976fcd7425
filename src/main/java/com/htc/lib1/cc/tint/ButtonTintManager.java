/*
 * Builds ColorStateLists from theme colors and applies them to radio buttons, check boxes and
 * switches, and from API 23 to their ripple backgrounds too. getInstance keeps one manager per
 * Context in a WeakHashMap, and each manager holds its Context weakly, so all three apply methods
 * do nothing once that Context is collected. getTintList builds each list on first request, keyed
 * by the type constants, and keeps it in colorCache for the manager's life. The boolean given to
 * the radio and check box methods, themeFlag by default, picks between two variants of the accent
 * and ripple lists.
 */
package com.htc.lib1.cc.tint;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.support.v4.b.a_2;
import android.support.v4.widget.bn;
import android.support.v4.widget.e;
import android.util.SparseArray;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Switch;

import com.htc.lib1.cc.ResColor;
import com.htc.lib1.cc.ResDrawable;
import com.htc.lib1.cc.ResStyleable;
import com.htc.lib1.cc.util.ThemeUtils;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public class ButtonTintManager {

    /**
     * The map holds its Context keys weakly, and each manager keeps only a WeakReference back, so
     * a manager does not keep its own key alive.
     */
    private static final WeakHashMap instances = new WeakHashMap();

    private final WeakReference contextRef;

    /**
     * True when ThemeUtils.getThemeType returns 0; it is the default variant for the one-argument
     * apply methods and for the switch ripple.
     */
    private boolean themeFlag = true;

    /**
     * Created on the first list that is built; maps a type constant to its list.
     */
    private SparseArray colorCache;

    /**
     * Keys for getTintList: DARK and TINT_ACCENT_COLOR give the two accent variants, LIGHT the
     * category list, DISTINCT_COLOR_THEME the progress list, and TINT_PROGRESS_COLOR and
     * TINT_RIPPLE_COLOR the two ripple variants.
     */
    static final int DARK = 0;

    static final int LIGHT = 1;

    static final int DISTINCT_COLOR_THEME = 2;

    static final int TINT_PROGRESS_COLOR = 3;

    static final int TINT_ACCENT_COLOR = 4;

    static final int TINT_RIPPLE_COLOR = 5;

    /**
     * A negated attribute id matches when the view is not enabled.
     */
    static final int[] disabledState = {android.R.attr.state_enabled * -1};

    static final int[] checkedState = {android.R.attr.state_checked};

    /**
     * An empty state set matches any view, so it has to be the last entry: ColorStateList uses the
     * first entry that matches.
     */
    static final int[] emptyState = new int[0];

    private ButtonTintManager(final Context context) {
        this.contextRef = new WeakReference<Context>(context);
        this.themeFlag = ThemeUtils.getThemeType(context) == 0;
    }

    /**
     * Returns the same manager for an equal Context until that Context is collected.
     */
    public static ButtonTintManager getInstance(final Context context) {
        ButtonTintManager buttonTintManager = (ButtonTintManager) instances.get(context);
        if (buttonTintManager == null) {
            buttonTintManager = new ButtonTintManager(context);
            instances.put(context, buttonTintManager);
        }
        return buttonTintManager;
    }

    public void applyRadioButtonTint(final RadioButton radioButton) {
        this.applyRadioButtonTint(radioButton, this.themeFlag);
    }

    public void applyRadioButtonTint(final RadioButton radioButton, final boolean dark) {
        final Context context = (Context) this.contextRef.get();
        if (context != null) {
            this.applyRippleTint(radioButton, dark);
            // Only on API 21 exactly is the button drawable replaced before tinting.
            if (android.os.Build.VERSION.SDK_INT == 21) {
                radioButton.setButtonDrawable(ResDrawable.abc_btn_radio_material);
            }
            // dark true takes the DARK entry, which createAccentTint builds with light true; false
            // takes TINT_ACCENT_COLOR, built with light false.
            final ColorStateList accentTintList = this.getTintList(dark ? DARK : TINT_ACCENT_COLOR);
            if (accentTintList != null) {
                this.applyButtonTint(radioButton, accentTintList);
            }
        }
    }

    public void applyCheckBoxTint(final CheckBox checkBox) {
        this.applyCheckBoxTint(checkBox, this.themeFlag);
    }

    public void applyCheckBoxTint(final CheckBox checkBox, final boolean dark) {
        final Context context = (Context) this.contextRef.get();
        if (context != null) {
            this.applyRippleTint(checkBox, dark);
            if (android.os.Build.VERSION.SDK_INT == 21) {
                checkBox.setButtonDrawable(ResDrawable.abc_btn_check_material);
            }
            final ColorStateList accentTintList = this.getTintList(dark ? DARK : TINT_ACCENT_COLOR);
            if (accentTintList != null) {
                this.applyButtonTint(checkBox, accentTintList);
            }
        }
    }

    /**
     * The color changes only from API 23 and only on a RippleDrawable background; dark picks the
     * TINT_PROGRESS_COLOR ripple list, otherwise TINT_RIPPLE_COLOR.
     */
    private void applyRippleTint(final CompoundButton compoundButton, final boolean dark) {
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            final Drawable background = compoundButton.getBackground();
            if (background != null) {
                if (background instanceof RippleDrawable) {
                    final RippleDrawable rippleDrawable = (RippleDrawable) background;
                    final ColorStateList rippletStateList = this.getTintList(dark ? TINT_PROGRESS_COLOR : TINT_RIPPLE_COLOR);
                    if (rippletStateList != null) {
                        rippleDrawable.setColor(rippletStateList);
                    }
                }
            }
        }
    }

    /**
     * Below API 21, for a button that is not a bn, the drawable returned by e.a is mutated, passed
     * through the compat calls with the tint list, and set back as the button drawable; mutate
     * keeps the change off other users of the same drawable state. Every other case hands the
     * button and list to e.a.
     */
    private void applyButtonTint(final CompoundButton compoundButton, final ColorStateList tintList) {
        if (android.os.Build.VERSION.SDK_INT < 21 && !(compoundButton instanceof bn)) {
            Drawable btnDrawable = e.a(compoundButton);
            btnDrawable = android.support.v4.b.a.a.c(btnDrawable.mutate());
            android.support.v4.b.a.a.a(btnDrawable, tintList);
            compoundButton.setButtonDrawable(btnDrawable);
        } else {
            e.a(compoundButton, tintList);
        }
    }

    public void applySwitchTint(final Switch switchCompat) {
        final Context context = (Context) this.contextRef.get();
        if (context != null) {
            this.applyRippleTint(switchCompat, this.themeFlag);
            // API 21 swaps in a new thumb and API 23 or later a new track before tinting; other
            // levels keep both drawables.
            if (android.os.Build.VERSION.SDK_INT == 21) {
                switchCompat.setThumbResource(ResDrawable.abc_switch_thumb_material);
            } else if (android.os.Build.VERSION.SDK_INT >= 23) {
                switchCompat.setTrackResource(ResDrawable.abc_switch_track_mtrl_alpha);
            }
            // The track gets the LIGHT list only from API 21, while the thumb gets the
            // DISTINCT_COLOR_THEME list on every level, with SRC_ATOP from 21 and no mode below.
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                final ColorStateList switchTrackTintList = this.getTintList(LIGHT);
                if (switchTrackTintList != null) {
                    TintUtils.setSwitchTrackTint(switchCompat, switchTrackTintList);
                }
            }
            final ColorStateList switchThumbTintList = this.getTintList(DISTINCT_COLOR_THEME);
            if (switchThumbTintList != null) {
                if (android.os.Build.VERSION.SDK_INT >= 21) {
                    TintUtils.setSwitchThumbTint(switchCompat, switchThumbTintList, PorterDuff.Mode.SRC_ATOP);
                } else {
                    TintUtils.setSwitchThumbTint(switchCompat, switchThumbTintList, null);
                }
            }
        }
    }

    /**
     * Returns null without caching when the Context is gone or the type is unknown. Otherwise the
     * first call for a type builds and stores the list, and later calls return that same object.
     */
    private ColorStateList getTintList(final int type) {
        ColorStateList cached = null;
        final Context context = (Context) this.contextRef.get();
        if (context == null) {
            return cached;
        }
        if (this.colorCache != null) {
            cached = (ColorStateList) this.colorCache.get(type);
        }
        if (cached == null) {

            if (type == DARK) {
                cached = this.createAccentTint(context, true);
            } else if (type == LIGHT) {
                cached = this.createCategoryTint(context);
            } else if (type == DISTINCT_COLOR_THEME) {
                cached = this.createProgressTint(context);
            } else if (type == TINT_PROGRESS_COLOR) {
                cached = this.createRippleTint(context, true);
            } else if (type == TINT_ACCENT_COLOR) {
                cached = this.createAccentTint(context, false);
            } else if (type == TINT_RIPPLE_COLOR) {
                cached = this.createRippleTint(context, false);
            }
            if (cached != null) {
                if (this.colorCache == null) {
                    this.colorCache = new SparseArray();
                }
                this.colorCache.append(type, cached);
            }
        }
        return cached;
    }

    /**
     * Disabled comes first, then checked, then the catch-all, so a disabled checked button gets
     * the disabled color. light picks the light secondary text color and a disabled alpha factor
     * of 0.5; otherwise the dark one and 0.4.
     */
    private ColorStateList createAccentTint(final Context context, final boolean light) {
        final int[][] states = new int[3][];
        final int[] colors = new int[3];

        int normalColor;
        if (light) {
            normalColor = ResColor.abc_secondary_text_material_light;
        } else {
            normalColor = ResColor.abc_secondary_text_material_dark;
        }
        final float disabledAlpha = light ? 0.5f : 0.4f;
        // A stateful resource gives its own disabled color here and the factor is ignored.
        final int disabledColor = ColorResolver.resolveAlphaColor(context, normalColor, disabledAlpha);
        states[0] = disabledState;
        colors[0] = disabledColor;

        final int activeColor = ThemeUtils.getThemeColor(context, ResStyleable.ThemeColor_category_color);
        states[1] = checkedState;
        colors[1] = activeColor;

        states[2] = emptyState;
        colors[2] = android.support.v4.a.a.c(context, normalColor);
        return new ColorStateList(states, colors);
    }

    /**
     * Below API 23 the raw theme colors are used. From 23 each color goes to a_2.b with an alpha
     * scaled from its own: 0.1 for disabled, 0.3 for checked and unchecked, so an alpha of 255
     * gives 26 and 77.
     */
    private ColorStateList createCategoryTint(final Context context) {
        final int[][] states = new int[3][];
        final int[] colors = new int[3];

        final int activeColor = ThemeUtils.getThemeColor(context, ResStyleable.ThemeColor_light_category_color);
        final int normalColor = ThemeUtils.getThemeColor(context, ResStyleable.ThemeColor_progress_track_center_color);

        states[0] = disabledState;
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            colors[0] = normalColor;
        } else {
            colors[0] = a_2.b(normalColor, Math.round(0.1f * Color.alpha(normalColor)));
        }

        states[1] = checkedState;
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            colors[1] = activeColor;
        } else {
            colors[1] = a_2.b(activeColor, Math.round(0.3f * Color.alpha(activeColor)));
        }

        states[2] = emptyState;
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            colors[2] = normalColor;
        } else {
            colors[2] = a_2.b(normalColor, Math.round(0.3f * Color.alpha(normalColor)));
        }

        return new ColorStateList(states, colors);
    }

    /**
     * Only the disabled entry is scaled, by 0.5, so an alpha of 255 gives 128; checked and
     * unchecked use the raw theme colors on every level.
     */
    private ColorStateList createProgressTint(final Context context) {
        final int[][] states = new int[3][];
        final int[] colors = new int[3];

        final int activeColor = ThemeUtils.getThemeColor(context, ResStyleable.ThemeColor_light_category_color);
        final int normalColor = ThemeUtils.getThemeColor(context, ResStyleable.ThemeColor_progress_track_center_color);

        states[0] = disabledState;
        colors[0] = a_2.b(normalColor, Math.round(0.5f * Color.alpha(normalColor)));

        states[1] = checkedState;
        colors[1] = activeColor;

        states[2] = emptyState;
        colors[2] = normalColor;

        return new ColorStateList(states, colors);
    }

    /**
     * Two entries: checked gets the category color with 0.26 of its alpha (255 gives 66), and
     * every other state a ripple color resource; dark true picks ripple_material_light.
     */
    private ColorStateList createRippleTint(final Context context, final boolean dark) {
        final int[][] states = new int[2][];
        final int[] colors = new int[2];

        final int activeColor = ThemeUtils.getThemeColor(context, ResStyleable.ThemeColor_category_color);
        states[0] = checkedState;
        colors[0] = a_2.b(activeColor, Math.round(0.26f * Color.alpha(activeColor)));

        final int normalColor = dark ? ResColor.ripple_material_light : ResColor.ripple_material_dark;
        states[1] = emptyState;
        colors[1] = android.support.v4.a.a.c(context, normalColor);

        return new ColorStateList(states, colors);
    }

}
