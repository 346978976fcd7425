/*
 * Shows one of two alert dialogs for mobile-data errors: a generic message with an OK button, or a
 * MIP error that names a numeric id and a cause. The static helpers put the text and a dialogType
 * into a bundle for startDialog, and createDialog builds the matching dialog. The dialogDismissed
 * flag links createDialog and onStop, so that stopping after a generic message sends request 5 to
 * the service once.
 */
package com.htc.mobiledata.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.htc.apputil.NoActivityDialog;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.mobiledata.R;

public class DataErrorNotificationDialog extends NoActivityDialog {

    @Override
    public String getLogTag() {
        return "MdUiDtErr";
    }

    /**
     * Starts true and only case 1 clears it, so a MIP dialog on its own never triggers the onStop
     * request.
     */
    boolean dialogDismissed = true;

    @Override
    public Dialog createDialog(Context context, int dialog, Bundle bundle) {
        HtcAlertDialog alertDialog = null;
        switch (dialog) {
            case 1:
                dialogDismissed = false;
                String msg = "";
                if (bundle != null) {
                    msg = bundle.getString("msg");
                }
                // A null bundle and a missing msg key both end as an empty message rather than a
                // null one.
                if (msg == null) {
                    msg = "";
                }
                alertDialog = createHelper().setTitle(R.string.warning_title) // title
                        .setMessage(msg) // message
                        .setPositiveButton(R.string.btn_ok, new DataErrorOkListener(this))
                        .create();
                alertDialog.setCancelable(true);
                if (!useFragmentDialogs()) {
                    alertDialog.setOnCancelListener(createCancelListener());
                }
                alertDialog.setCanceledOnTouchOutside(false);
                break;
            case 2:
                int mipId = bundle.getInt("mip_id", -1);
                String mipCause = bundle.getString("mip_cause_string");
                // A negative id or a missing cause leaves alertDialog null, so nothing is built;
                // -1 is the default for a missing mip_id key, and 0 upward counts as present.
                if (mipId >= 0 && mipCause != null) {
                    alertDialog = createHelper().setTitle(R.string.htc_cdma_mip_title) // title
                            .setMessage(getString(R.string.htc_mip_error_message_code, mipId) + mipCause) // message
                            .setPositiveButton(R.string.htc_cdma_dismiss_button, new DataErrorDismissListener(this))
                            .create();
                    alertDialog.setCancelable(true);
                    if (!useFragmentDialogs()) {
                        alertDialog.setOnCancelListener(createCancelListener());
                    }
                    alertDialog.setCanceledOnTouchOutside(false);
                }
                break;
        }
        return alertDialog;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!dialogDismissed) {
            sendServiceRequest(5, null, null, null);
            // Reset so that a later onStop with no new dialog does not send the request again.
            dialogDismissed = true;
        }
    }

    public static boolean showErrorMessage(Context context, String msg) {
        Bundle args = new Bundle();
        args.putString("msg", msg);
        args.putInt("dialogType", 1);
        return startDialog(context, DataErrorNotificationDialog.class, args, "fail to create "+DataErrorNotificationDialog.class.getSimpleName()+" dialog: ");
    }

    public static boolean showMipError(Context context, int id, String cause) {
        Bundle args = new Bundle();
        args.putInt("mip_id", id);
        args.putString("mip_cause_string", cause);
        args.putInt("dialogType", 2);
        return startDialog(context, DataErrorNotificationDialog.class, args, "fail to create "+DataErrorNotificationDialog.class.getSimpleName()+" dialog: ");
    }

    public static boolean dismissErrorDialog(Context context) {
        return closeDialog(context, DataErrorNotificationDialog.class, "fail to close "+DataErrorNotificationDialog.class.getSimpleName()+" dialog: ");
    }

}
