/*
 * On OK, sends service request 5 at most once and then always closes the data-error dialog. The
 * dialog's shared dialogDismissed flag is set right after sending, so a later click, or any path
 * that already set it, only closes the dialog.
 */
package com.htc.mobiledata.dialog;

import android.content.DialogInterface;

class DataErrorOkListener implements DialogInterface.OnClickListener {
    final DataErrorNotificationDialog dialog;
    
    DataErrorOkListener(final DataErrorNotificationDialog dialog) {
        this.dialog = dialog;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (!this.dialog.dialogDismissed) {
            this.dialog.sendServiceRequest(5, null, null, null);
            this.dialog.dialogDismissed = true;
        }
        this.dialog.finish();
    }
}
