/*
 * Runnable that recreates the activity, logging the step first when the activity's debug flag is
 * set, so the activity rebuilds its views.
 */
package com.htc.omacp;

import android.util.Log;

class RecreateRunnable implements Runnable
{
    final OmaCpDialogActivity activity;

    RecreateRunnable( OmaCpDialogActivity omacpDialogActivity)
    {
        activity = omacpDialogActivity;
    }

    @Override
    public void run()
    {
        if (OmaCpDialogActivity.debug)
            Log.d("OmaCpDialogActivity", "[onResume]recreate()");
        activity.recreate();
    }
}
