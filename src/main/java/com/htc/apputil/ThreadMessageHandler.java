/*
 * Handles messages on a given looper. For message 100, it hands the thread slot and thread name
 * carried in an Object[] to RequestThreadManager.runOnThread, together with this handler's looper;
 * other codes are ignored.
 */
package com.htc.apputil;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 * Passes thread start messages to the RequestThreadManager on this handler's looper
 */
class ThreadMessageHandler extends Handler {

    final RequestThreadManager manager;

    ThreadMessageHandler(RequestThreadManager manager, Looper loop) {
        super(loop);

        this.manager = manager;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 100:
                //the parameters are the thread slot and the thread name
                if (msg.obj != null && (msg.obj instanceof Object[])) {
                    Object[] params = (Object[]) msg.obj;
                    // Both entries are needed; a shorter array or a non-array payload is only
                    // logged, and nothing runs.
                    if (params.length >= 2) {
                        manager.runOnThread(getLooper(), (ThreadSlot) params[0], (String) params[1]);
                    } else {
                        Log.e("ReqThreadMgr",
                                           "thread param length leak: " + params.length);
                    }
                } else {
                    Log.e("ReqThreadMgr",
                                       "thread param leak: " + msg.obj);
                }
                break;

            default:
                break;
        }
    }
}
