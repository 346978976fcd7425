/*
 * Tmous variant: it shows a yes/no roaming confirmation only when data is on and roaming is off.
 * Yes goes through TmousConfirmClickListener, which sends a true result and finishes. No uses the
 * base helper's click listener. Unlike the Ct and Vzw variants, show does not call the listener.
 */
package com.htc.mobiledata.dialog.roamingwarning;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.htc.mobiledata.R;

import java.util.Map;

public class RoamingAreaChangeWarningDialogTmous extends RoamingAreaChangeWarningDialogBase {

    @Override
    public String getLogTag() {
        return "MdUiRoamingUiTmous";
    }

    @Override
    public Dialog createDialog(Context context, int id, Bundle args) {
        // Any id other than 2 leaves this null.
        Dialog dialog = null;
        switch (id) {
        case 2:
            dialog = createHelper()
                    .setTitle(R.string.roaming_confirm_title)
                    .setMessage(R.string.tmo_roaming_msg_title)
                    .setPositiveButton(R.string.global_mode_change_yes, new TmousConfirmClickListener(this))
                    .setNegativeButton(R.string.global_mode_change_no, createClickListener())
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
        Boolean roamingOn = null;

        if (extras != null) {
            dataOn = (Boolean) extras.get("dataOn");
            roamingOn = (Boolean) extras.get("roamingOn");
        }

        // Both flags must be present. For example, dataOn=true with roamingOn=false starts the
        // dialog, while a missing or true roamingOn returns false and starts nothing.
        if (dataOn != null && dataOn &&
                roamingOn != null && !roamingOn) {
            Bundle args = new Bundle();
            // This is the same number as the case handled in createDialog.
            args.putInt("dialogType", 2);
            return startDialog(context, RoamingAreaChangeWarningDialogTmous.class,
                    args, "fail to create " + RoamingAreaChangeWarningDialogTmous.class.getSimpleName() + " dialog: ");
        }

        return false;
    }

    @Override
    public boolean close(Context context) {
        return closeDialog(context, RoamingAreaChangeWarningDialogTmous.class,
                "fail to close " + RoamingAreaChangeWarningDialogTmous.class.getSimpleName() + " dialog: ");
    }
}
