/*
 * Yes-button handler for the Tmous dialog: it reports true through sendResult, which puts true
 * under both result keys, then finishes the owner.
 */
package com.htc.mobiledata.dialog.roamingwarning;

import android.content.DialogInterface;

class TmousConfirmClickListener implements DialogInterface.OnClickListener {

    final RoamingAreaChangeWarningDialogTmous owner;

    TmousConfirmClickListener(RoamingAreaChangeWarningDialogTmous owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.sendResult(true);
        owner.finish();
    }

}
