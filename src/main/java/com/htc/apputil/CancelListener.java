/*
 * Passes each cancel of the owning dialog to NoActivityDialog.queueHeadCopy, tagged "onCancel".
 * When debug logging is on, it also logs the action with the sequence number that call returns.
 */
package com.htc.apputil;

import android.content.DialogInterface;
import android.util.Log;

class CancelListener implements DialogInterface.OnCancelListener {

    final NoActivityDialog dialog;

    CancelListener(NoActivityDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog1) {
        // The returned number is used only in the debug line below, after a 'q' prefix.
        int seqNo = NoActivityDialog.queueHeadCopy(dialog, "onCancel");

        // debug
        if (NoActivityDialog.isDebug()) {
            StringBuilder s = NoActivityDialog.buildLogMessage(dialog, "onCancel", 1).append(
                    'q').append(seqNo);
            Log.d(dialog.logTag, s.toString());
        }
    }
}
