/*
 * Builds three confirmation dialogs about mobile data, chosen by the dialogType each static helper
 * puts in the bundle: a roaming reminder, a disable warning whose text depends on VoLTE, and a
 * notice that names an app. createDialog picks the title, message and listeners for each type.
 * Each positive button gets its own listener, while every negative button uses the base class's
 * generic click listener. An unknown type leaves the dialog null.
 */
package com.htc.mobiledata.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.htc.apputil.NoActivityDialog;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.mobiledata.MobileDataTurnOnSettings;
import com.htc.mobiledata.R;

public class MobileOnOffDialog extends NoActivityDialog {
    private static final String LOG_TAG = "MdUiMdOnOff";

    @Override
    public String getLogTag() {
        return LOG_TAG;
    }

    @Override
    public Dialog createDialog(Context context, int dialog, Bundle bundle) {

        final String msg;
        HtcAlertDialog alertDialog = null;

        switch (dialog) {
            case 1: {
                if (bundle != null) {
                    bundle.getInt("sku", 0);
                }

                // The reminder text is the default; only turn-on behaviour 3 swaps in the
                // alternative roaming warning.
                int message = R.string.roaming_remind_message;
                switch (MobileDataTurnOnSettings.getMobileDataTurnOnBehavior()) {
                    case 3:
                        message = R.string.roaming_warning_ATT;
                        break;
                }

                // Passed on to the OK listener; a missing key reads as 0, Bundle's default.
                int roamingSetting = bundle.getInt("roamingSetting");
                alertDialog = createHelper().setTitle(R.string.roaming_confirm_title) // title
                        .setMessage(message) // message
                        .setPositiveButton(R.string.btn_ok, new MobileOnOffYesListener(this, roamingSetting))
                        .setNegativeButton(R.string.common_cancel, createClickListener())
                        .create();

                alertDialog.setCancelable(true);
                if (!useFragmentDialogs()) {
                    alertDialog.setOnCancelListener(createCancelListener());
                }
                alertDialog.setCanceledOnTouchOutside(false);
                break;
            }
            case 2: {
                // A null bundle or missing key counts as VoLTE off, which selects the plain
                // disable warning.
                final boolean isVolteOn = (bundle != null) ? bundle.getBoolean("VoLTE", false) : false;
                final int rid = isVolteOn ? R.string.mobiledata_disable_warning_volte_vzw : R.string.mobiledata_disable_warning_vzw;
                alertDialog = createHelper().setTitle(R.string.rogers_network_settings_title) // title
                        .setMessage(rid) // message
                        .setPositiveButton(R.string.btn_ok, new MobileOnOffNoListener(this))
                        .setNegativeButton(R.string.common_cancel, createClickListener())
                        .create();
                alertDialog.setCancelable(true);
                if (!useFragmentDialogs()) {
                    alertDialog.setOnCancelListener(createCancelListener());
                }
                alertDialog.setCanceledOnTouchOutside(false);
                break;
            }
            case 3: {
                msg = getString(R.string.block_3rd_paty_app_msg_2);

                String appName = "";
                if (bundle != null) {
                    appName = bundle.getString("AppName");
                }

                // A null bundle or missing name leaves an empty prefix, so the message starts
                // directly with the fixed text.
                if (appName == null) {
                    appName = "";
                }

                // The app name is prepended with no separator, so any spacing must come from the
                // resource text: a name X and text Y display as XY.
                alertDialog = createHelper().setTitle(R.string.warning_title) // title
                        .setMessage(appName + msg) // message
                        .setPositiveButton(R.string.block_3rd_paty_app_btn_allow, new MobileOnOffCancelListener(this))
                        .setNegativeButton(R.string.block_3rd_paty_app_btn_disallow, createClickListener())
                        .create();
                alertDialog.setCancelable(true);
                if (!useFragmentDialogs()) {
                    alertDialog.setOnCancelListener(createCancelListener());
                }
                alertDialog.setCanceledOnTouchOutside(false);
                break;

            }
            default:
                break;
        }
        return alertDialog;
    }

    /**
     * sku is stored in the bundle, but the message createDialog chooses depends only on the
     * turn-on behaviour.
     */
    public static boolean showRoamingDialog(Context context, int sku, int roamingSetting) {
        Bundle args = new Bundle();
        args.putInt("dialogType", 1);
        args.putInt("roamingSetting", roamingSetting);
        args.putInt("sku", sku);
        return startDialog(context, MobileOnOffDialog.class, args, "fail to create "+MobileOnOffDialog.class.getSimpleName()+" dialog: ");
    }

    /**
     * volte only selects which message text is shown.
     */
    public static boolean showVolteDialog(Context context, boolean volte) {
        Bundle args = new Bundle();
        args.putInt("dialogType", 2);
        args.putBoolean("VoLTE", volte);
        return startDialog(context, MobileOnOffDialog.class, args, "fail to create "+MobileOnOffDialog.class.getSimpleName()+" dialog: ");
    }

    /**
     * The package name is stored as AppName and shown as given at the start of the message.
     */
    public static boolean showAppBlockedDialog(Context context, String packageName) {
        Bundle args = new Bundle();
        args.putInt("dialogType", 3);
        args.putString("AppName", packageName);
        return startDialog(context, MobileOnOffDialog.class, args, "fail to create "+MobileOnOffDialog.class.getSimpleName()+" dialog: ");
    }

    public static boolean dismissMobileOnOffDialog(Context context) {
        return closeDialog(context, MobileOnOffDialog.class, "fail to close "+MobileOnOffDialog.class.getSimpleName()+" dialog: ");
    }

}
