/*
 * Passes each click in the owning dialog to NoActivityDialog.queueHeadCopy, tagged "onClick". In
 * debug mode it logs the returned sequence number and the clicked button's which value.
 */
package com.htc.apputil;

import android.content.DialogInterface;
import android.util.Log;

class ClickListener implements DialogInterface.OnClickListener {

    final NoActivityDialog dialog;

    ClickListener(NoActivityDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog1, int which) {
        int seqNo = NoActivityDialog.queueHeadCopy(dialog, "onClick");

        // debug
        if (NoActivityDialog.isDebug()) {
            StringBuilder s = NoActivityDialog.buildLogMessage(dialog, "onClick", 1).append(
                    'q').append(seqNo).append(": ").append(which);
            Log.d(dialog.logTag, s.toString());
        }
    }
}
