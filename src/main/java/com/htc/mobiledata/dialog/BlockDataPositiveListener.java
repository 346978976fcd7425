/*
 * Sends Boolean.TRUE through the confirm UI when the positive button is pressed. It ignores the
 * dialog and button index it receives.
 */
package com.htc.mobiledata.dialog;

import android.content.DialogInterface;

class BlockDataPositiveListener implements DialogInterface.OnClickListener {
    final BlockDataConfirmUi ui;
    
    BlockDataPositiveListener(final BlockDataConfirmUi ui) {
        this.ui = ui;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        ui.sendResult(Boolean.TRUE);
    }
}
