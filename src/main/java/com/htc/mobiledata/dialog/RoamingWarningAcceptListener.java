/*
 * On accept, passes true and the bundle given at construction to the roaming warning's
 * sendFeedback, then closes the dialog. The bundle is stored by reference, so changes made to it
 * before the click are what gets sent.
 */
package com.htc.mobiledata.dialog;

import android.content.DialogInterface;
import android.os.Bundle;

class RoamingWarningAcceptListener implements DialogInterface.OnClickListener {
    final RoamingWarningDialog dialog;
    final Bundle bundle;
    
    RoamingWarningAcceptListener(final RoamingWarningDialog dialog, final Bundle bundle) {
        this.dialog = dialog;
        this.bundle = bundle;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.dialog.sendFeedback(true, this.bundle);
        this.dialog.finish();
    }
}
