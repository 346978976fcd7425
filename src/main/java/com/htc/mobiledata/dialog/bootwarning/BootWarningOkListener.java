/*
 * Reports acceptance of the boot warning by calling finishWithResult with TRUE, the link stored by
 * createDialog, and the checkbox state, which may still be null.
 */
package com.htc.mobiledata.dialog.bootwarning;

import android.content.DialogInterface;

class BootWarningOkListener implements DialogInterface.OnClickListener {
    final BootWarningDialogGeneric dialog;
    
    BootWarningOkListener(final BootWarningDialogGeneric dialog) {
        this.dialog = dialog;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.dialog.finishWithResult(Boolean.TRUE, this.dialog.uri, this.dialog.dontShowAgain);
    }
}
