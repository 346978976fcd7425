/*
 * Bundles one worker thread, its handler, the work request it holds and its index for a manager.
 */
package com.htc.apputil;

import android.os.Handler;
import android.os.HandlerThread;

class ThreadSlot {
    final RequestThreadManager manager;

    HandlerThread thread;
    Handler handler;
    WorkRequest request;

    int index;

    ThreadSlot(RequestThreadManager manager) {
        this.manager = manager;
    }
}
