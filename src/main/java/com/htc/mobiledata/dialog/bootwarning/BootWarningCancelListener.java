/*
 * Treats cancelling the boot warning as a negative answer. It passes the dialog's current uri and
 * dontShowAgain (still null if the box was never touched) to finishWithResult.
 */
package com.htc.mobiledata.dialog.bootwarning;

import android.content.DialogInterface;

class BootWarningCancelListener implements DialogInterface.OnCancelListener {
    final BootWarningDialogGeneric dialog;
    
    BootWarningCancelListener(final BootWarningDialogGeneric dialog) {
        this.dialog = dialog;
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
        this.dialog.finishWithResult(Boolean.FALSE, this.dialog.uri, this.dialog.dontShowAgain);
    }
}
