/*
 * Closes the clear-code warning when OK is pressed. Nothing is reported back, so the button only
 * dismisses.
 */
package com.htc.mobiledata.dialog;

import android.content.DialogInterface;

class TelcelClearCodeOkListener implements DialogInterface.OnClickListener {
    final TelcelClearCodeWarningDialog dialog;
    
    TelcelClearCodeOkListener(final TelcelClearCodeWarningDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface di, int which) {
        this.dialog.finish();
    }
}
