/*
 * Sends service request 21 with no uri, extras or tag, then closes the on/off dialog. No answer
 * bundle is attached, unlike the Yes and No buttons.
 */
package com.htc.mobiledata.dialog;

import android.content.DialogInterface;

class MobileOnOffCancelListener implements DialogInterface.OnClickListener {
    final MobileOnOffDialog dialog;
    
    MobileOnOffCancelListener(final MobileOnOffDialog dialog) {
        this.dialog = dialog;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.dialog.sendServiceRequest(21, null, null, null);
        this.dialog.finish();
    }
}
