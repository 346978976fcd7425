/*
 * Closes the roaming-charge warning when Back or Search is pressed and reports those keys as
 * consumed. Every other key returns false, so the dialog's normal key handling goes on for it.
 */
package com.htc.mobiledata.dialog;

import android.content.DialogInterface;
import android.view.KeyEvent;

class RoamingChargeKeyListener implements DialogInterface.OnKeyListener {
    final RoamingChargeWarningDialog dialog;

    RoamingChargeKeyListener(final RoamingChargeWarningDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        boolean consumed = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_BACK:
                consumed = true;
                this.dialog.finish();
                break;
        }

        return consumed;
    }
}
