/*
 * Closes the data-error notification dialog on click without sending any service request. The OK
 * listener, by contrast, first sends request 5.
 */
package com.htc.mobiledata.dialog;

import android.content.DialogInterface;

class DataErrorDismissListener implements DialogInterface.OnClickListener {
    final DataErrorNotificationDialog dialog;
    
    DataErrorDismissListener(final DataErrorNotificationDialog dialog) {
        this.dialog = dialog;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.dialog.finish();
    }
}
