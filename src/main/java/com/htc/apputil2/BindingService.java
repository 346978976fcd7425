package com.htc.apputil2;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.util.Log;

/**
 * A service that callers bind to keep the process alive. Each bind is first offered to
 * rejectIntent with its reason; a rejected bind gets no binder.
 */
public class BindingService extends Service {

    public static final int REASON_BIND = 0;

    public String getLogTag() {
        return "BindingService";
    }

    /**
     * True refuses the intent. By default every intent is taken.
     */
    public boolean rejectIntent(int reason, Intent intent) {
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (rejectIntent(REASON_BIND, intent)) {
            if (FeatureFlags.ENABLED) {
                Log.d(getLogTag(), "bind refused: " + intent);
            }
            return null;
        }
        return new Messenger(new Handler()).getBinder();
    }
}
