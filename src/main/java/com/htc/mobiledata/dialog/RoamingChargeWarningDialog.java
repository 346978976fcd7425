/*
 * Shows a roaming notice with a single OK button and its own key listener.
 * showRoamingChargeWarning requests dialogType 2, the only type createDialog builds, and
 * dismissRoamingChargeWarning closes it through the base class. Any other type returns a null
 * dialog.
 */
package com.htc.mobiledata.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.htc.apputil.NoActivityDialog;
import com.htc.mobiledata.R;

public class RoamingChargeWarningDialog extends NoActivityDialog {
    private static final String LOG_TAG = "MdPerTripRoamingHandoffWarning";

    @Override
    public String getLogTag() {
        return LOG_TAG;
    }

    @Override
    public Dialog createDialog(Context context, int dialog, Bundle bundle) {

        Dialog alertDialog = null;
        bundle.getInt("curOpt", 0);

        switch (dialog) {
            case 2: {
                alertDialog = createHelper().setTitle(R.string.roaming) // title
                        // message
                        .setMessage(R.string.description_allow_global_roaming)
                        .setPositiveButton(R.string.va_ok, new RoamingChargeOkListener(this))
                        .setOnKeyListener(new RoamingChargeKeyListener(this))
                        .create(); // creates dialog only.

                // Cancelling is allowed but touching outside is not; the generic cancel listener
                // is attached here only outside fragment mode.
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
     * The bundle carries nothing but the type.
     */
    public static boolean showRoamingChargeWarning(Context context) {
        Bundle args = new Bundle();
        args.putInt("dialogType", 2);
        return startDialog(context, RoamingChargeWarningDialog.class, args, "fail to create "+RoamingChargeWarningDialog.class.getSimpleName()+" dialog: ");
    }

    public static boolean dismissRoamingChargeWarning(Context context) {
        return closeDialog(context, RoamingChargeWarningDialog.class, "fail to close "+RoamingChargeWarningDialog.class.getSimpleName()+" dialog: ");
    }

}
