/*
 * Answers the on/off prompt negatively: sends request 22 with a bundle holding result=false,
 * tagged with the dialog's log tag, then closes the dialog. The Yes listener uses the same request
 * code with result=true.
 */
package com.htc.mobiledata.dialog;

import android.content.DialogInterface;
import android.os.Bundle;

class MobileOnOffNoListener implements DialogInterface.OnClickListener {
    final MobileOnOffDialog dialog;
    
    MobileOnOffNoListener(final MobileOnOffDialog dialog) {
        this.dialog = dialog;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        Bundle extras = new Bundle();
        extras.putBoolean("result", false);
        
        this.dialog.sendServiceRequest(22, null, extras, this.dialog.getLogTag());
        this.dialog.finish();
    }
}
