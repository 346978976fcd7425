/*
 * Closes the roaming warning without any feedback. This is the same action as the close listener.
 */
package com.htc.mobiledata.dialog;

import android.content.DialogInterface;

class RoamingWarningDismissListener implements DialogInterface.OnClickListener {
    final RoamingWarningDialog dialog;
    
    RoamingWarningDismissListener(final RoamingWarningDialog dialog) {
        this.dialog = dialog;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.dialog.finish();
    }
}
