/*
 * Closes the Ct warning dialog: its positive button calls the owner's finish and sends no result
 * to the service.
 */
package com.htc.mobiledata.dialog.roamingwarning;

import android.content.DialogInterface;

class CtCloseClickListener implements DialogInterface.OnClickListener {

    final RoamingAreaChangeWarningDialogCt owner;

    CtCloseClickListener(RoamingAreaChangeWarningDialogCt owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.finish();
    }

}
