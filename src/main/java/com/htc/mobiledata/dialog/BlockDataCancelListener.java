/*
 * Reports a negative result to the confirm UI when the block-data dialog is cancelled. This is the
 * same answer the negative button sends.
 */
package com.htc.mobiledata.dialog;

import android.content.DialogInterface;

class BlockDataCancelListener implements DialogInterface.OnCancelListener {
    final BlockDataConfirmUi ui;
    
    BlockDataCancelListener(final BlockDataConfirmUi ui) {
        this.ui = ui;
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
        ui.sendResult(Boolean.FALSE);
    }
}
