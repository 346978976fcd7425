/*
 * Answers the on/off prompt positively: sends request 22 with result=true plus the roaming
 * setting, tagged with the dialog's log tag, then closes the dialog.
 */
package com.htc.mobiledata.dialog;

import android.content.DialogInterface;
import android.os.Bundle;

class MobileOnOffYesListener implements DialogInterface.OnClickListener {
    final MobileOnOffDialog dialog;
    /**
     * Fixed when the listener is built, so the value sent is the one known at that time, not at
     * click time.
     */
    final int roamingSetting;
    
    MobileOnOffYesListener(final MobileOnOffDialog dialog, final int roamingSetting) {
        this.dialog = dialog;
        this.roamingSetting = roamingSetting;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        Bundle extras = new Bundle();
        extras.putBoolean("result", true);
        extras.putInt("roamingSetting", roamingSetting);
        
        this.dialog.sendServiceRequest(22, null, extras, this.dialog.getLogTag());
        this.dialog.finish();
    }
}
