/*
 * Handler for the dialog activity that logs the code of each message and closes the activity only
 * on code 1, ignoring every other code.
 */
package com.htc.omacp;

import android.os.Handler;
import android.os.Message;

import com.htc.omacp.util.Logger;

class DialogHandler extends Handler
{
    final OmaCpDialogActivity activity;

    DialogHandler(OmaCpDialogActivity omacpactivity)
    {
        super();
        activity = omacpactivity;
    }

    @Override
    public void handleMessage(Message message)
    {
        Logger.verbose("OmaCpDialogActivity", "msg:" + message.what);
        switch (message.what)
        {
        default:
            break;

        // Sets mDialogId to 0 before finishing, so the activity is no longer marked as showing a
        // dialog while it closes.
        case 1:
            activity.mDialogId = 0;
            activity.finish();
            break;
        }
    }
}
