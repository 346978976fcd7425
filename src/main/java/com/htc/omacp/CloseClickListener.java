/*
 * Dialog button listener that cancels the activity's notification and then closes the activity, in
 * that order.
 */
package com.htc.omacp;

import android.content.DialogInterface;

class CloseClickListener implements DialogInterface.OnClickListener {

    final OmaCpDialogActivity activity;

    CloseClickListener(OmaCpDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.cancelNotification();
        activity.finish();
    }

}
