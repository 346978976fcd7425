/*
 * Shows a single informational alert with a warning icon and an OK button. showSrLteDialog
 * requests dialogType 1, the only type createDialog builds, and OK goes to the base class's
 * generic click listener.
 */
package com.htc.mobiledata.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.htc.apputil.NoActivityDialog;
import com.htc.mobiledata.R;

public class SrLteDialog extends NoActivityDialog {

    @Override
    public String getLogTag() {
        return "MdUiSrLte";
    }

    @Override
    public Dialog createDialog(Context context, int dialog, Bundle args) {
        Dialog alertDialog = null;
        switch (dialog) {
            case 1: {
                alertDialog = createHelper().setTitle(R.string.srlte_dlg_title) // title
                        .setIcon(android.R.drawable.ic_dialog_alert) // icon
                        .setMessage(R.string.srlte_dlg_message) // message
                        .setPositiveButton(R.string.btn_ok, createClickListener())
                        .create();

                // The dialog can be cancelled, but not by a touch outside it; the cancel listener
                // is attached directly only when fragment dialogs are not used.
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

    public static boolean showSrLteDialog(Context context) {
        Bundle args = new Bundle();
        args.putInt("dialogType", 1);
        return startDialog(context, SrLteDialog.class, args, "fail to create "+SrLteDialog.class.getSimpleName()+" dialog: ");
    }

}
