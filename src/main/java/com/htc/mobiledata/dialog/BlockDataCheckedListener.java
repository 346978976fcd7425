/*
 * Copies the checkbox state into the confirm UI's shared dontShow field on every change. The
 * listener keeps no state of its own.
 */
package com.htc.mobiledata.dialog;

import android.widget.CompoundButton;

class BlockDataCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final BlockDataConfirmUi ui;
    
    BlockDataCheckedListener(final BlockDataConfirmUi ui) {
        this.ui = ui;
    }
    
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        ui.dontShow = isChecked;
    }
}
