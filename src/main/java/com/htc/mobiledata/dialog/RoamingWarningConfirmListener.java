/*
 * Acts exactly like the accept listener: sends feedback true with the bundle given at
 * construction, then closes the roaming warning.
 */
package com.htc.mobiledata.dialog;

import android.content.DialogInterface;
import android.os.Bundle;

class RoamingWarningConfirmListener implements DialogInterface.OnClickListener {
    final RoamingWarningDialog dialog;
    final Bundle bundle;
    
    RoamingWarningConfirmListener(final RoamingWarningDialog dialog, final Bundle bundle) {
        this.dialog = dialog;
        this.bundle = bundle;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.dialog.sendFeedback(true, this.bundle);
        this.dialog.finish();
    }
}
