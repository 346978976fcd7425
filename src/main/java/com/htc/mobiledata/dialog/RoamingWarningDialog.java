/*
 * Shows a roaming warning (type 1) or a roaming notice (type 2), whose title and text vary with
 * the turn-on warning type. The two static helpers build the same bundle apart from dialogType.
 * createDialog passes that bundle to the positive-button listener. sendFeedback copies the roaming
 * indicators, phone type and slot from a given bundle into request 23, together with the result.
 */
package com.htc.mobiledata.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.htc.apputil.NoActivityDialog;
import com.htc.mobiledata.R;
import com.htc.mobiledata.RoamingSettingTurnOnSettings;

public class RoamingWarningDialog extends NoActivityDialog {
    private static final String LOG_TAG = "MdRoamingWarningDialog";

    @Override
    public String getLogTag() {
        return LOG_TAG;
    }

    @Override
    public Dialog createDialog(Context context, int dialog, Bundle bundle) {

        Dialog alertDialog = null;

        switch (dialog) {
            case 1: {
                // Warning types 2, 3 and 4 each swap in another message; any other type, including
                // 1, keeps the default warning message.
                int message = R.string.htc_roaming_warning_message;
                switch (RoamingSettingTurnOnSettings.getRoamingSettingTurnOnWarningType()) {
                    case 2:
                        message = R.string.roaming_warning_ATT;
                        break;
                    case 3:
                        message = R.string.roaming_warning_h3g;
                        break;
                    case 4:
                        message = R.string.htc_roaming_warning_message_no_significant;
                        break;
                }

                // Only the positive listener receives the bundle; the cancel listener gets just
                // the dialog.
                alertDialog = createHelper().setTitle(R.string.htc_roaming_warning_title) // title
                        .setMessage(message) // message
                        .setPositiveButton(R.string.btn_ok,  new RoamingWarningAcceptListener(this, bundle))
                        .setNegativeButton(R.string.common_cancel, new RoamingWarningCloseListener(this))
                        .create();

                alertDialog.setCancelable(true);
                if (!useFragmentDialogs()) {
                    alertDialog.setOnCancelListener(createCancelListener());
                }
                alertDialog.setCanceledOnTouchOutside(false);
                break;
            }
            case 2: {
                int title, message;
                // Unlike type 1, the notice also changes its title. Warning type 1 keeps the
                // warning title and message, and type 3 uses the attention title with its own
                // text. Every other type falls back to the attention title with the generic
                // roaming text.
                switch (RoamingSettingTurnOnSettings.getRoamingSettingTurnOnWarningType()) {
                    case 1:
                        title = R.string.htc_roaming_warning_title;
                        message = R.string.htc_roaming_warning_message;
                        break;
                    case 3:
                        title = R.string.st_attention;
                        message = R.string.roaming_warning_h3g;
                        break;
                    default:
                        title = R.string.st_attention;
                        message = R.string.roaming_warning;
                        break;
                }

                alertDialog = createHelper().setTitle(title) // title
                        .setMessage(message) // message
                        .setPositiveButton(R.string.btn_ok, new RoamingWarningConfirmListener(this, bundle))
                        .setNegativeButton(R.string.common_cancel, new RoamingWarningDismissListener(this))
                        .create();
                alertDialog.setCancelable(true);
                if (!useFragmentDialogs()) {
                    alertDialog.setOnCancelListener(createCancelListener());
                }
                alertDialog.setCanceledOnTouchOutside(false);
                break;
            }
        }
        return alertDialog;
    }

    /**
     * Only keys present in the bundle are copied, so an indicator the caller never set stays
     * absent rather than turning into false, and a null bundle sends just the result. Example:
     * result true with internationalRoaming false and slot 1 sends result, internationalRoaming
     * and slot, and logs "user feedback 1".
     */
    void sendFeedback(Boolean result, Bundle bundle) {
        StringBuilder sb = new StringBuilder();
        sb.append("user feedback ");
        appendResultChar(sb, result);
        Log.d(getLogTag(), sb.toString());

        Bundle args = new Bundle();
        if (result != null) args.putBoolean("result", result);
        // roaming indicators
        if (bundle != null && bundle.containsKey("internationalRoaming")) {
            args.putBoolean("internationalRoaming", bundle.getBoolean("internationalRoaming"));
        }
        if (bundle != null && bundle.containsKey("nationalRoaming")) {
            args.putBoolean("nationalRoaming", bundle.getBoolean("nationalRoaming"));
        }
        // phone type
        if (bundle != null && bundle.containsKey("phoneType")) {
            args.putInt("phoneType", bundle.getInt("phoneType"));
        }
        // slot
        if (bundle != null && bundle.containsKey("slot")) {
            // The slot is read and written as a long, matching how the helpers store it.
            args.putLong("slot", bundle.getLong("slot"));
        }
        sendServiceRequest(23, null, args, getLogTag());
    }

    private void appendResultChar(StringBuilder sb, Boolean result) {
        sb.append((result != null) ? (result ? '1' : '0') : '-');
    }

    /**
     * phoneType is always stored; the other three are optional and left out when null, and
     * sendFeedback keeps them absent by copying only present keys.
     */
    public static boolean showRoamingWarning(Context context, int phoneType, Boolean internationalRoaming, Boolean nationalRoaming, Long slot) {
        Bundle args = new Bundle();
        args.putInt("dialogType", 1);
        args.putInt("phoneType", phoneType);
        if (internationalRoaming != null) args.putBoolean("internationalRoaming", internationalRoaming); // International roaming indicator
        if (nationalRoaming != null) args.putBoolean("nationalRoaming", nationalRoaming); // National roaming indicator
        if (slot != null) args.putLong("slot", slot);
        return startDialog(context, RoamingWarningDialog.class, args, "fail to create "+RoamingWarningDialog.class.getSimpleName()+" dialog: ");
    }

    /**
     * Same as showRoamingWarning except for dialogType 2, which selects the notice title and text.
     */
    public static boolean showRoamingNotice(Context context, int phoneType, Boolean internationalRoaming, Boolean nationalRoaming, Long slot) {
        Bundle args = new Bundle();
        args.putInt("dialogType", 2);
        args.putInt("phoneType", phoneType);
        if (internationalRoaming != null) args.putBoolean("internationalRoaming", internationalRoaming); // International roaming indicator
        if (nationalRoaming != null) args.putBoolean("nationalRoaming", nationalRoaming); // National roaming indicator
        if (slot != null) args.putLong("slot", slot);
        return startDialog(context, RoamingWarningDialog.class, args, "fail to create "+RoamingWarningDialog.class.getSimpleName()+" dialog: ");
    }

}
