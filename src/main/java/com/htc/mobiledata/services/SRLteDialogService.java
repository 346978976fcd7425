/*
 * Registers one call-state listener with the telephony manager and forwards each change to
 * MobileDataService as event 44. Its "call" extra is true for any state other than idle. The
 * listener is created on the first start, kept while the service lives, and unregistered in
 * onDestroy. The nested receiver starts this service on any broadcast it gets, and binding returns
 * null.
 */
package com.htc.mobiledata.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.htc.mobiledata.MobileDataService;

/**
 * Watches the call state while SRLTE is supported (LteCallService enables it and its receiver)
 * and tells MobileDataService whether a call is up (event 44, extra "call"); the SRLTE dialog is
 * decided there. The receiver starts the watch when the foreground app changes.
 */
public class SRLteDialogService extends Service {
    private PhoneStateListener listener;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Later start commands reuse the existing listener, so each change is reported once.
        if (listener == null) {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                listener = new PhoneStateListener() {
                    @Override
                    public void onCallStateChanged(int state, String number) {
                        // Ringing and off-hook both count as a call; only idle sends false.
                        sendCallState(state != TelephonyManager.CALL_STATE_IDLE);
                    }
                };
                tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }
        // Sticky, so the system restarts the service, and with it the watch, after killing it.
        return START_STICKY;
    }

    void sendCallState(boolean call) {
        Intent intent = new Intent("com.htc.mobiledata.intent.REQUEST");
        // The package and the class pin the intent to this app's MobileDataService.
        intent.setPackage(getPackageName());
        intent.setClass(this, MobileDataService.class);
        intent.putExtra("event", 44);
        intent.putExtra("call", call);
        try {
            // A refused start is logged and dropped, and that state is not sent again.
            startService(intent);
        } catch (Throwable t) {
            Log.w("MdSrLteDlg", "fail to start service", t);
        }
    }

    @Override
    public void onDestroy() {
        if (listener != null) {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null)
                tm.listen(listener, PhoneStateListener.LISTEN_NONE);
            listener = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static class ForegroundAPInfoBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                context.startService(new Intent(context, SRLteDialogService.class));
            } catch (Throwable t) {
                Log.w("MdSrLteDlg", "fail to start call watch", t);
            }
        }
    }
}
