/*
 * Per-session state used by request targets: a monotonic clock guarded by a lock, and a way to
 * post a class to the worker thread.
 */
package com.htc.apputil2;

import android.os.SystemClock;

class ThreadInfo {

    Object lock;
    RequestTarget sharedComponent;
    WorkerThread worker;
    private volatile long cachedTime;
    long commandSeq;
    RequestTarget intentComponent;
    Class serviceClass;
    Class bootupClass;
    Integer tagBase;
    
    final long monotonicTime() {

        long delta = 0;

        synchronized(lock) {

            delta = SystemClock.elapsedRealtime();

            // The cached time only moves to a positive reading that is no earlier than it and
            // below 2^62; otherwise the last accepted value, initially 0, is returned.
            if((0 < delta) && (cachedTime <= delta) && (delta < 0x4000000000000000L)) {
                cachedTime = delta;
            }

            delta = cachedTime;

        }

        return delta;
    }
    
    final Throwable postClass(Class cls) {
        return (worker != null) ? worker.dispatchToChain(new ClassRefState(cls)) : null;
    }

}
