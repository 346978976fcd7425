package com.htc.apputil2;

import android.os.SystemClock;

class ThreadInfo {

    Object lock;
    RequestTarget owner;
    WorkerThread thread;
    private volatile long cachedTime;
    long lastTime;
    RequestTarget next;
    Class callerClass;
    Class pendingClass;
    Integer priority;
    
    /**
     * Returns a time that never decreases. A clock reading replaces the cache only when it is
     * positive, not below the cached value, and under 2^62.
     */
    final long monotonicTime() {

        long delta = 0;

        synchronized(lock) {

            delta = SystemClock.elapsedRealtime();

            if((0 < delta) && (cachedTime <= delta) && (delta < 0x4000000000000000L)) {
                cachedTime = delta;
            }

            delta = cachedTime;

        }

        return delta;
    }
    
    /**
     * Null when no worker is attached; otherwise the result of the enqueue.
     */
    final Throwable postClass(Class cls) {
        return (thread != null) ? thread.dispatchToChain(new ClassRefState(cls)) : null;
    }

}
