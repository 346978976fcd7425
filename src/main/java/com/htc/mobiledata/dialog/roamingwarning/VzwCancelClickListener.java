/*
 * Cancel-button handler for the Vzw dialog: it finishes the owner without calling
 * dismissDialogById, so no option is reported.
 */
package com.htc.mobiledata.dialog.roamingwarning;

import android.content.DialogInterface;

class VzwCancelClickListener implements DialogInterface.OnClickListener {

    final RoamingAreaChangeWarningDialogVzw owner;

    VzwCancelClickListener(RoamingAreaChangeWarningDialogVzw owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.finish();
    }

}
