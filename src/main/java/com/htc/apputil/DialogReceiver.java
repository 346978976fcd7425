/*
 * On any broadcast, schedules message 3 (onPostDisplay) on the dialog's handler three seconds
 * later. This happens only while the dialog reports that it should wait for the user to be
 * present.
 */
package com.htc.apputil;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class DialogReceiver extends BroadcastReceiver {

    final NoActivityDialog dialog;

    DialogReceiver(NoActivityDialog dialog) {
        super();
        this.dialog = dialog;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (dialog.shouldWaitUserPresent()) {
            dialog.handler.sendEmptyMessageDelayed(
                    3, 3000);
        }
    }
}
