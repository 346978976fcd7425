/*
 * Runnable that calls a library routine with the activity and the value 4, then recreates the
 * activity. It writes a log line afterward only when the activity's debug flag is set.
 */
package com.htc.omacp;

import android.util.Log;

class NotifyThemeChangeRunnable implements Runnable {

    final OmaCpDialogActivity activity;


    NotifyThemeChangeRunnable(OmaCpDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        com.htc.lib1.cc.d.c.b(activity, 4);
        activity.recreate();
        if (OmaCpDialogActivity.debug) {
            Log.d("OmaCpDialogActivity",
                    "[onResume]HtcCommonUtil.notifyChange");
        }
    }

}
