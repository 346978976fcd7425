/*
 * Handles messages for a test activity by their `what` code: 1 sends a test WBXML push through the
 * activity's own handler, 2 closes the activity, and 3 logs a keep-alive line and schedules itself
 * again. Any other code is logged and then ignored.
 */
package com.htc.omacp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;

import com.htc.omacp.util.Logger;

class ActivityHandler extends Handler {

    final WbxmlTestActivity activity;

    ActivityHandler(WbxmlTestActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        int msgWhat;
        msgWhat = msg.what;
        Logger.debug("OmaCp", "get Message " + msgWhat);
        switch (msgWhat) {
        case 1:
            WbxmlTestActivity.sendTestWbxmlPush(activity.getApplicationContext(),
                    activity.handler);
            break;
        case 2:
            Logger.debug("OmaCp", "try to terminate");
            activity.finish();
            break;
        case 3:
            try
            {
                // Message 3 re-posts itself after 300 * 1000 = 300000 ms (five minutes), so one
                // message starts a loop that runs until the activity ends or the queue is cleared;
                // an exception here skips the re-post and ends the loop.
                ConnectivityManager connectManager = (ConnectivityManager)activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                Logger.debug("OmaCp", "Keep ADMIN");
                sendEmptyMessageDelayed(3, 300*1000);
            }
            catch(Exception ue)
            {
                
            }   
            break;
        }
    }

}
