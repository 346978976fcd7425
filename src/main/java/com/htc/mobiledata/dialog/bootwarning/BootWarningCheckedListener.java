/*
 * Stores each checkbox change in the dialog's dontShowAgain field. Until the first change that
 * field stays null, and finishWithResult then leaves out the dontShow extra.
 */
package com.htc.mobiledata.dialog.bootwarning;

import android.widget.CompoundButton;

class BootWarningCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final BootWarningDialogGeneric dialog;
    
    BootWarningCheckedListener(final BootWarningDialogGeneric dialog) {
        this.dialog = dialog;
    }
    
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        this.dialog.dontShowAgain = isChecked;
    }
}
