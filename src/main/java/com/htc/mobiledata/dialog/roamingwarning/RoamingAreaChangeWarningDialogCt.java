/*
 * Ct variant of the roaming warning. show reads the dataOn extra, tells any listener whether a
 * warning is due, and when data is on starts this dialog class with dialogType 1. createDialog
 * builds the matching one-button dialog for id 1, and its button only finishes without sending a
 * result. close hands the class to the base closeDialog helper.
 */
package com.htc.mobiledata.dialog.roamingwarning;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.htc.mobiledata.R;

import java.util.Map;

public class RoamingAreaChangeWarningDialogCt extends RoamingAreaChangeWarningDialogBase {

    @Override
    public String getLogTag() {
        return "MdUiRoamingUiCt";
    }

    @Override
    public Dialog createDialog(Context context, int id, Bundle args) {
        // Any id other than 1 leaves this null.
        Dialog dialog = null;
        switch (id) {
        case 1:
            dialog = createHelper()
                    .setTitle(R.string.warning_title)
                    .setMessage(R.string.ct_data_roaming_warning)
                    .setPositiveButton(R.string.ct_btn_data_roaming_ok, new CtCloseClickListener(this))
                    .create();
            dialog.setCancelable(true);
            if (!useFragmentDialogs()) {
                dialog.setOnCancelListener(createCancelListener());
            }
            // The back key can cancel the dialog, but a touch outside it cannot.
            dialog.setCanceledOnTouchOutside(false);
            break;
        }
        return dialog;
    }

    @Override
    public boolean show(Context context, Map extras)  {
        Boolean dataOn = null;
        if (extras != null) {
            dataOn = (Boolean) extras.get("dataOn");
        }
        // A missing extras map, a missing key or false all mean no warning; for example
        // {dataOn=true} gives show=true.
        boolean show = dataOn != null && dataOn;

        // The listener also hears false, so it learns when no warning is due.
        if (listener != null) {
            listener.onRoamingStateChanged(show);
        }

        if (show) {
            Bundle args = new Bundle();
            args.putInt("dialogType", 1);
            // Returns whatever startDialog reports; the string is its failure message.
            return startDialog(context, RoamingAreaChangeWarningDialogCt.class, args, 
                    "fail to create " + RoamingAreaChangeWarningDialogCt.class.getSimpleName() + " dialog: ");
        }

        return false;
    }

    @Override
    public boolean close(Context context) {
        return closeDialog(context, RoamingAreaChangeWarningDialogCt.class, 
                "fail to close " + RoamingAreaChangeWarningDialogCt.class.getSimpleName() + " dialog: ");
    }

}
