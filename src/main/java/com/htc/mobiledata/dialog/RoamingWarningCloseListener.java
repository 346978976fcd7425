/*
 * Closes the roaming warning without calling sendFeedback, so this button reports no answer at
 * all.
 */
package com.htc.mobiledata.dialog;

import android.content.DialogInterface;

class RoamingWarningCloseListener implements DialogInterface.OnClickListener {
    final RoamingWarningDialog dialog;
    
    RoamingWarningCloseListener(final RoamingWarningDialog dialog) {
        this.dialog = dialog;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.dialog.finish();
    }
}
