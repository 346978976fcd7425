/*
 * Sends Boolean.FALSE through the confirm UI when the negative button is pressed. The button index
 * passed in is not consulted.
 */
package com.htc.mobiledata.dialog;

import android.content.DialogInterface;

class BlockDataNegativeListener implements DialogInterface.OnClickListener {
    final BlockDataConfirmUi ui;
    
    BlockDataNegativeListener(final BlockDataConfirmUi ui) {
        this.ui = ui;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        ui.sendResult(Boolean.FALSE);
    }
}
